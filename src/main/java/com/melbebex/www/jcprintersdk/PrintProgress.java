/*
 * Counts the copies left for one page: remain starts equal to quantity and drops as the printer
 * reports pages, and the printed count is quantity minus remain.
 */
package com.melbebex.www.jcprintersdk;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class PrintProgress {
    public int retryCount;
    public byte[] payload = null;
    /**
     * 当前出纸张数位置
     */
    public final int pageIndex;
    public Object owner;
    /**
     * 当前出纸要求的打印总张数
     */
    public int quantity;
    /**
     * 剩余张数,通过打印机返回的已打印张数更新From {@link #quantity}
     */
    public int remain;

    public PrintProgress(int pageIndex, Object owner, int quantity) {
        this.pageIndex = pageIndex;
        this.owner = owner;
        this.quantity = quantity;
        this.remain = quantity;
    }

    /**
     * Clamped at 0 so extra replies cannot push remain negative.
     */
    public void decrementRemain() {
        remain = Math.max(0, remain - 1);
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public int getPrintedCount() {
        return quantity - remain;
    }

    public boolean isFinished() {
        return remain <= 0;
    }

    /**
     * Equality and hash use only pageIndex and quantity, so two progresses for the same page and
     * copy count match even when remain differs.
     */
    @Override
    public boolean equals(@Nullable Object obj) {
        if (!(obj instanceof PrintProgress)) {
            return false;
        }
        PrintProgress p = (PrintProgress) obj;
        return pageIndex == p.pageIndex && quantity == p.quantity;
    }

    @Override
    public int hashCode() {
        return pageIndex;
    }

    @NonNull
    @Override
    public String toString() {
        return "pageIndex: " + pageIndex +
                ",quantity: " + quantity +
                ",remain: " + remain;
    }

    /**
     * Sets remain from an absolute printed count with no clamp. Quantity 5 and pageQuantity 2 give
     * remain 3, while pageQuantity 7 gives -2, which isFinished still treats as done.
     */
    public void setQuantityProgress(int pageQuantity) {
        this.remain = quantity - pageQuantity;

        PrintLog.logDebug(PrintProgress.class.getSimpleName(), "setQuantityProgress", "remain:" + this.remain);
    }
}
