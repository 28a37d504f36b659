/*
 * Mutable holder for one print history record: a consumable UUID, a limit count and a used count,
 * each stored by its own setter with no checks.
 */
package com.melbebex.www.jcprintersdk.bean;

/**
 * 一条打印历史记录：耗材 UUID、限制数量和已用数量
 */
public class PrintingHistoryData {
    private String uuId;
    private int limitNumber;
    private int alreadyUsedNumber;

    public void setUuId(String uuId) {
        this.uuId = uuId;
    }

    public void setLimitNumber(int limitNumber) {
        this.limitNumber = limitNumber;
    }

    public void setAlreadyUsedNumber(int alreadyUsedNumber) {
        this.alreadyUsedNumber = alreadyUsedNumber;
    }
}
