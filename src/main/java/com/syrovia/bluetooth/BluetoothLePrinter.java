/*
 * Runs a Bluetooth LE printer link as a message-driven state machine: it connects a GATT client,
 * discovers services, picks a write-without-response characteristic and the notifying ones,
 * enables their notifications, negotiates an MTU, then sends data in chunks and can poll signal
 * strength. GattCallback filters callbacks by the current gatt and posts them as tasks that check
 * it again before dispatching into processMessage. The fields device, gatt, writeCharacteristic,
 * notifyCharacteristics and dataReceiver are shared with those tasks and changed under the
 * object's lock. writeData and sendStatusRequest succeed only while STATE_CONNECTED holds a
 * DataReceiver.
 */
package com.syrovia.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.syrovia.common.ArrayUtils;
import com.syrovia.common.ByteUtils;
import com.syrovia.common.DzApplication;
import com.syrovia.common.Logger;
import com.syrovia.common.StateMachine;
import com.syrovia.common.StringUtils;
import com.syrovia.printer.DzBluetoothLePrinter;
import com.syrovia.printer.DzPrinter;
import com.syrovia.printer.IDzPrinter;
import com.syrovia.printer.IDzPrinter2;
import com.syrovia.view.MainHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * 连接到BLE设备的打印机
 */
abstract public class BluetoothLePrinter extends StateMachine {

    public static final Logger LOG = Logger.getLogger("Printer.BluetoothBLE");

    /**
     * 上下文（依赖Android接口）
     */
    public final Context context;

    /**
     * 构造函数，创建底层打印机对象
     *
     * @param context 上下文（依赖Android接口）
     */
    public BluetoothLePrinter(Context context) {
        super("DzPrinter.BluetoothBLE");
        this.context = context != null ? context : DzApplication.getContext();
        // A null context falls back to the application context. The machine starts in STATE_IDLE,
        // whose entry runs closeGatt, which does nothing while gatt is still null.
        transitionTo(STATE_IDLE);
    }

    /****************************************************** 数据发送 ******************************************************/
    /**
     * 向打印机发送数据
     *
     * @param writeBuffer 要发送的数据
     * @param writeLength 要发送的数据长度
     * @return 成功或失败
     */
    final public boolean writeData(byte[] writeBuffer, int writeLength) {
        // Rejects a null buffer, a non-positive length, a length beyond the buffer, and any call
        // while no DataReceiver exists, meaning the link is not connected.
        if (writeBuffer == null || writeLength <= 0 || writeLength + 0 > writeBuffer.length || !isConnected()) {
            return false;
        }

        // While a write is in flight, a second call is parked in the pending fields and a third
        // call gets false. STATE_WRITE_NEXT takes the parked buffer over once writeRemaining
        // reaches 0.
        if (this.writeBuffer != null) {
            // 正在发送数据，暂存为待发送数据（只能暂存一份）
            if (pendingBuffer != null) {
                return false;
            }

            pendingBuffer = writeBuffer;
            pendingOffset = 0;
            pendingLength = writeLength;
            LOG.isInfoEnabled();
            return true;
        }

        // The buffer is stored before MSG_WRITE_START is sent so that STATE_WRITE_NEXT can read
        // it. If sendMessage returns 0, the buffer is released and false is returned, so later
        // calls do not queue behind a write that never starts.
        this.writeBuffer = writeBuffer;
        writeOffset = 0;
        writeRemaining = writeLength;
        if (sendMessage(MSG_WRITE_START, 0, null) == 0) {
            this.writeBuffer = null;
            return false;
        }

        LOG.isInfoEnabled();
        return true;
    }

    /**
     * 开始或停止定时读取打印机信号强度
     *
     * @param repeat 真为开始定时读取，假为停止读取
     * @return 成功或失败
     */
    final public boolean sendStatusRequest(boolean repeat) {
        if (!isConnected()) {
            return false;
        }

        // repeat becomes arg 1 or 0. STATE_READY moves to STATE_READY_RSSI on 1, and
        // STATE_READY_RSSI returns to STATE_READY_IDLE on 0.
        return sendMessage(MSG_STATUS_REQUEST, repeat ? 1 : 0, null) != 0;
    }

    //===================================== 底层数据发送 =====================================
    public byte[] writeBuffer;
    /**
     * Progress of the write in flight: writeOffset is the next byte to send and writeRemaining the
     * count still left. Both move by one chunk only after the gatt accepts that chunk.
     */
    public int writeOffset, writeRemaining;
    public byte[] pendingBuffer;
    /**
     * The single parked write, read only when the current buffer runs out in STATE_WRITE_NEXT.
     */
    public int pendingOffset, pendingLength;

    /**
     * Every GATT callback and posted task uses this to ignore events from a gatt that closeGatt
     * has detached or that a newer connection has replaced.
     */
    public final boolean isCurrentGatt(BluetoothGatt gatt) {
        synchronized (this) {
            return gatt == this.gatt;
        }
    }

    /**
     * Returns the characteristics of a service worth searching, or null to skip it. A service is
     * skipped when its UUID starts with 0000 and ends with -0000-1000-8000-00805F9B34FB, when
     * characters 4 to 7 read FFC0, or when it has no characteristics.
     */
    public static List<BluetoothGattCharacteristic> filterCharacteristics(BluetoothGattService gattService) {
        String uuidStr = StringUtils.toUpperCase(gattService.getUuid().toString());

        if (uuidStr.startsWith("0000") && uuidStr.endsWith("-0000-1000-8000-00805F9B34FB")) {
            return null;
        }

        // 取出UUID中的16位短UUID部分
        String shortUuid = TextUtils.isEmpty(uuidStr) ? uuidStr
                : 4 >= uuidStr.length() ? "" : 8 >= uuidStr.length() ? uuidStr.substring(4) : uuidStr.substring(4, 8);
        // For a 36-character UUID string this is characters 4 to 7; for example
        // 0000FFC0-1234-5678-9ABC-DEF012345678 gives FFC0 and is skipped.
        if ("FFC0".equals(shortUuid)) {
            return null;
        }

        if (uuidStr.length() <= 4) {
            if (uuidStr.compareTo("1800") >= 0 && uuidStr.compareTo("2AFF") <= 0) {
                return null;
            }
            if ("FFC0".equals(uuidStr)) {
                return null;
            }
        }

        List<BluetoothGattCharacteristic> characteristics = gattService.getCharacteristics();
        if (characteristics != null && characteristics.size() > 0) {
            return characteristics;
        }
        return null;
    }

    /**
     * Chooses writeCharacteristic and fills notifyCharacteristics from the discovered services.
     * Returns true only when a write characteristic is found and at least one notifying
     * characteristic exists. Both search passes skip every service once writeCharacteristic is
     * set, so it must be null on entry; closeGatt clears it.
     */
    public final boolean discoverCharacteristics(List<BluetoothGattService> gattServices) {
        if (gattServices == null || gattServices.size() <= 0) {
            return false;
        } else if (gatt == null) {
            return false;
        }

        List<BluetoothGattCharacteristic> characteristics;

        // 优先查找同时支持通知和无回复写入的特征
        for (BluetoothGattService gattService : gattServices) {
            // Pass one: the first characteristic that both notifies and accepts writes without
            // response becomes the write target, provided the gatt agrees to enable notification
            // for it.
            if (writeCharacteristic != null || (characteristics = filterCharacteristics(gattService)) == null) {
                continue;
            }

            for (BluetoothGattCharacteristic characteristic : characteristics) {
                if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0
                        || (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) == 0) {
                    continue;
                }

                try {
                    // setCharacteristicNotification only registers for notifications on this side.
                    // The descriptor writes that ask the printer to send them happen later, in
                    // STATE_ENABLING_NOTIFICATIONS.
                    if (gatt.setCharacteristicNotification(characteristic, true)) {
                        writeCharacteristic = characteristic;
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // 其次在同一服务中分别查找无回复写入特征和通知特征
        BluetoothGattCharacteristic characteristic = null;
        // Pass two, used when no single characteristic does both: take each service's first
        // write-without-response characteristic, and accept it only if some notifying
        // characteristic in the same service can have notification enabled.
        for (BluetoothGattService gattService : gattServices) {
            if (writeCharacteristic != null || (characteristics = filterCharacteristics(gattService)) == null) {
                continue;
            }

            characteristic = null;
            for (BluetoothGattCharacteristic ch : characteristics) {
                if ((ch.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) == 0) {
                    continue;
                }

                characteristic = ch;
                break;
            }

            if (characteristic == null) {
                continue;
            }

            for (BluetoothGattCharacteristic ch : characteristics) {
                if ((ch.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0) {
                    continue;
                }

                try {
                    if (gatt.setCharacteristicNotification(ch, true)) {
                        // The write target is the write-without-response characteristic found
                        // above, not ch; ch only shows that the service can notify.
                        writeCharacteristic = characteristic;
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        if (writeCharacteristic == null) {
            return false;
        }

        // The write characteristic goes first if it notifies. After it, every other notifying
        // characteristic of every searched service is added. STATE_ENABLING_NOTIFICATIONS writes
        // descriptors for this list.
        notifyCharacteristics = new ArrayList<BluetoothGattCharacteristic>();
        if ((writeCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            notifyCharacteristics.add(writeCharacteristic);
        }

        for (BluetoothGattService gattService : gattServices) {
            if ((characteristics = filterCharacteristics(gattService)) == null) {
                continue;
            }

            for (BluetoothGattCharacteristic ch : characteristics) {
                if (ch != writeCharacteristic && (ch.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                    notifyCharacteristics.add(ch);
                }
            }
        }
        return !notifyCharacteristics.isEmpty();
    }

    /**
     * Ends the current write: clears writeBuffer, reports success as arg 1 or failure as 0 through
     * MSG_WRITE_RESULT on the owning DzPrinter's handler, then returns to STATE_READY_IDLE. The
     * report is skipped when this object is no longer the DzPrinter's blePrinter, so a replaced
     * connection cannot deliver a stale result.
     */
    public final void finishWrite(boolean success) {
        writeBuffer = null;
        if (!success) {
            int level = LOG.level;
        }
        DzBluetoothLePrinter owner = (DzBluetoothLePrinter) this;
        DzPrinter printer = owner.dzPrinter;
        if (owner == printer.blePrinter) {
            printer.handler.sendMessage(MSG_WRITE_RESULT, success ? 1 : 0, null);
        }
        transitionTo(STATE_READY_IDLE);
    }

    //===================================== 底层连接维护 =====================================
    static final int STATE_IDLE = 0x01000000; // 空闲（未连接）
    /**
     * State values are grouped by their leading hex digits. STATE_WRITE_NEXT 0x20200100 and
     * STATE_WRITE_WAIT 0x20200200 share 0x2020 with STATE_WRITING, which shares 0x2 with
     * STATE_CONNECTED 0x20000000. In the same way, the connecting steps all begin with 0x10.
     */
    static final int STATE_CONNECTING = 0x10000000; // 正在连接
    static final int STATE_CONNECTING_GATT = 0x10100000; // 正在连接Gatt
    static final int STATE_DISCOVERING_SERVICES = 0x10200000; // 正在搜索服务
    static final int STATE_ENABLING_NOTIFICATIONS = 0x10300000; // 正在写入通知描述对象
    static final int STATE_REQUESTING_MTU = 0x10400000; // 正在设置MTU
    static final int STATE_CONNECTED = 0x20000000; // 已连接
    static final int STATE_READY = 0x20100000; // 已连接，可以发送数据
    static final int STATE_READY_IDLE = 0x20100100; // 已连接，空闲
    static final int STATE_READY_RSSI = 0x20100400; // 已连接，定时读取信号强度
    static final int STATE_WRITING = 0x20200000; // 正在发送数据
    static final int STATE_WRITE_NEXT = 0x20200100; // 发送下一块数据
    static final int STATE_WRITE_WAIT = 0x20200200; // 等待数据写入完成

    /**
     * These carry GATT callback results into processMessage. arg holds the status or the new
     * connection state; MSG_READ_RSSI also carries the RSSI as an Integer param, and
     * MSG_DATA_RECEIVED the received bytes.
     */
    static final int MSG_CONNECTION_STATE = 1;
    static final int MSG_SERVICES_DISCOVERED = 2;
    static final int MSG_DESCRIPTOR_WRITE = 3;
    static final int MSG_MTU_CHANGED = 4;
    static final int MSG_READ_RSSI = 5;
    static final int MSG_CHARACTERISTIC_WRITE = 0x101;
    static final int MSG_DATA_RECEIVED = 0x102;
    static final int MSG_WRITE_START = 0x201;
    static final int MSG_STATUS_REQUEST = 0x202;
    /**
     * Sent on the DzPrinter's handler rather than on this machine, with arg 1 for success and 0
     * for failure.
     */
    static final int MSG_WRITE_RESULT = 0x00A00000;

    /**
     * MSG_ENTER and MSG_EXIT bracket each state. MSG_TIMER and MSG_TIMEOUT are the delayed guards
     * that states arm, and MSG_NEXT steps through the descriptor queue and the MTU list.
     */
    static final int MSG_ENTER = 0x7F0000F1; // 进入状态
    static final int MSG_EXIT = 0x7F0000F2; // 离开状态
    static final int MSG_TIMER = 0x7F0000F3;
    static final int MSG_NEXT = 0x7F0000F4;
    static final int MSG_TIMEOUT = 0x7F0000F6;

    /**
     * Each state returns 1 for a message it has acted on and 0 otherwise; entry and exit events,
     * GATT results and timers all arrive here.
     */
    @Override
    final public int processMessage(int state, int msg, int arg, Object param) {
        switch (state) {
            case STATE_IDLE:
                // Entering idle detaches and closes any gatt. The DisconnectTask that follows
                // moves to idle again, but closeGatt then finds gatt null, so this does not loop.
                if (msg == MSG_ENTER) {
                    closeGatt();
                }
                return 0;

            case STATE_CONNECTING:
                if (msg == MSG_ENTER) {
                    onPrinterStateChanged(device, IDzPrinter.PrinterState.Connecting);
                    // If the connection sequence has not moved on within 10 s, MSG_TIMEOUT returns
                    // the machine to idle.
                    sendMessageDelayed(MSG_TIMEOUT, 10000L);
                } else if (msg == MSG_EXIT) {
                    processDeferredMessages();
                } else if (msg == MSG_TIMEOUT) {
                    transitionTo(STATE_IDLE);
                    return 1;
                }
                return 0;

            case STATE_CONNECTING_GATT:
                switch (msg) {
                    case MSG_CONNECTION_STATE:
                        // Only a connected state moves on. Other values are consumed without
                        // change, because ConnectionStateTask already closes the gatt on a
                        // disconnect or a failed status.
                        if (arg == BluetoothProfile.STATE_CONNECTED) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                try {
                                    // High connection priority is requested only on API 21 and
                                    // later, where the call exists. A failure is ignored, because
                                    // discovery proceeds either way.
                                    gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }
                            }
                            try {
                                if (gatt.discoverServices()) {
                                    transitionTo(STATE_DISCOVERING_SERVICES);
                                    return 1;
                                }
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                            // If service discovery cannot be started, idle tears the link down.
                            transitionTo(STATE_IDLE);
                        }
                        return 1;
                    case MSG_ENTER:
                        sendMessageDelayed(MSG_TIMER, 10000L);
                        return 0;
                    case MSG_EXIT:
                        cancelTimers();
                        return 0;
                    case MSG_TIMER:
                        transitionTo(STATE_IDLE);
                        return 1;
                    default:
                        return 0;
                }

            case STATE_DISCOVERING_SERVICES:
                switch (msg) {
                    case MSG_SERVICES_DISCOVERED:
                        try {
                            // Needs a successful discovery and a usable write and notify set from
                            // discoverCharacteristics. Anything else, including an exception,
                            // drops to idle.
                            if (arg == BluetoothGatt.GATT_SUCCESS && discoverCharacteristics(gatt.getServices())) {
                                transitionTo(STATE_ENABLING_NOTIFICATIONS);
                                return 1;
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                        transitionTo(STATE_IDLE);
                        return 1;
                    case MSG_ENTER:
                        // Connected2 is reported as soon as discovery starts, and the 10 s timer
                        // bounds the wait for its result.
                        onPrinterStateChanged(device, IDzPrinter.PrinterState.Connected2);
                        sendMessageDelayed(MSG_TIMER, 10000L);
                        return 0;
                    case MSG_EXIT:
                        cancelTimers();
                        return 0;
                    case MSG_TIMER:
                        transitionTo(STATE_IDLE);
                        return 1;
                    default:
                        return 0;
                }

            case STATE_ENABLING_NOTIFICATIONS:
                switch (msg) {
                    case MSG_DESCRIPTOR_WRITE:
                    // A descriptor-write callback and MSG_NEXT both fall through to the queue step
                    // after this switch. The callback's status is not examined, so a failed write
                    // still advances the queue.
                    case MSG_NEXT:
                        break;
                    case MSG_ENTER: {
                        // 每个特征的客户端配置描述对象优先写入，其余描述对象排在后面
                        List<BluetoothGattDescriptor> otherDescriptors = new ArrayList<>();
                        // pendingDescriptors is used as a queue and consumed from the front, one
                        // descriptor per write.
                        pendingDescriptors = new ArrayList<>();
                        for (BluetoothGattCharacteristic characteristic : notifyCharacteristics) {
                            List<BluetoothGattDescriptor> descriptors = characteristic.getDescriptors();
                            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG_UUID);
                            if (descriptor != null) {
                                pendingDescriptors.add(descriptor);
                                otherDescriptors.addAll(descriptors);
                                otherDescriptors.remove(descriptor);
                                continue;
                            }
                            otherDescriptors.addAll(descriptors);
                        }
                        pendingDescriptors.addAll(otherDescriptors);
                        sendMessageDelayed(MSG_TIMER, 3000L);
                        // The first write starts 10 ms later through MSG_NEXT. Each write re-arms
                        // a 3 s timer, and if it fires the machine goes idle.
                        sendMessageDelayed(MSG_NEXT, 10L);
                        return 0;
                    }
                    case MSG_EXIT:
                        // Dropping the queue on exit means nothing is left over for the next
                        // connection.
                        pendingDescriptors = null;
                        cancelTimers();
                        discardDeferredMessages();
                        return 0;
                    case MSG_TIMER:
                        transitionTo(STATE_IDLE);
                        return 1;
                    default:
                        return 0;
                }

                // Takes the next descriptor and writes the enable-notification value. On success
                // it waits for MSG_DESCRIPTOR_WRITE under a fresh 3 s timer. A refused write skips
                // that descriptor and tries the next one 10 ms later.
                if (pendingDescriptors != null && !pendingDescriptors.isEmpty()) {
                    BluetoothGattDescriptor descriptor = pendingDescriptors.get(0);
                    pendingDescriptors.remove(0);
                    try {
                        if (descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                                && gatt.writeDescriptor(descriptor)) {
                            sendMessageDelayed(MSG_TIMER, 3000L);
                            return 1;
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    sendMessageDelayed(MSG_NEXT, 10L);
                } else {
                    // Once the queue is empty, API 21 and later negotiate an MTU next, because
                    // requestMtu exists only from there. Older systems go straight to ready.
                    transitionTo(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? STATE_REQUESTING_MTU : STATE_READY_IDLE);
                }
                return 1;

            case STATE_REQUESTING_MTU:
                switch (msg) {
                    case MSG_MTU_CHANGED:
                    // An MTU callback and the 3 s timeout both fall through to the step after this
                    // switch.
                    case MSG_TIMER:
                        break;
                    case MSG_ENTER:
                        // 低版本系统或LeMobile设备从较小的MTU开始尝试
                        counter = (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                                || StringUtils.equalsIgnoreCase(Build.MANUFACTURER, "LeMobile")) ? 1 : 0;
                        // counter indexes MTU_SIZES. Starting at 1 skips 153 and begins with 63.
                        sendMessageDelayed(MSG_NEXT, 1L);
                        return 0;
                    case MSG_EXIT:
                        cancelTimers();
                        discardDeferredMessages();
                        return 0;
                    case MSG_NEXT:
                        try {
                            // If the request cannot even be issued, the link is used at its
                            // current MTU.
                            if (gatt.requestMtu(MTU_SIZES[counter])) {
                                sendMessageDelayed(MSG_TIMER, 3000L);
                                return 1;
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                        transitionTo(STATE_READY_IDLE);
                        return 1;
                    default:
                        return 0;
                }

                // A successful MTU change ends negotiation; otherwise counter moves on to the next
                // smaller size. Example from counter 0: if 153 fails, 63 is requested; if that
                // fails, 23; if that fails too, counter reaches 3 and the state becomes
                // STATE_READY_IDLE anyway.
                if (msg == MSG_MTU_CHANGED && arg == BluetoothGatt.GATT_SUCCESS || ++counter >= MTU_SIZES.length) {
                    transitionTo(STATE_READY_IDLE);
                } else {
                    sendMessageDelayed(MSG_NEXT, 1L);
                }
                return 1;

            case STATE_CONNECTED:
                if (msg == MSG_DATA_RECEIVED) {
                    // 收到打印机数据
                    PackageReader receiver = dataReceiver;
                    // Bytes from a notification are fed one at a time into the DataReceiver.
                    byte[] data = (byte[]) param;
                    if (data != null && data.length > 0) {
                        for (byte b : data) {
                            receiver.feedByte(b);
                        }
                    }
                    return 1;
                }
                // Creating dataReceiver under the lock is what makes isConnected true for
                // writeData and sendStatusRequest. Clearing it on exit makes those calls fail
                // again.
                if (msg == MSG_ENTER) {
                    synchronized (this) {
                        dataReceiver = new DataReceiver(this);
                    }
                    onPrinterStateChanged(device, IDzPrinter.PrinterState.Connected);
                } else if (msg == MSG_EXIT) {
                    synchronized (this) {
                        dataReceiver = null;
                    }
                }
                return 0;

            case STATE_READY:
                // Starts sending the buffer that writeData stored.
                if (msg == MSG_WRITE_START) {
                    transitionTo(STATE_WRITE_NEXT);
                    return 1;
                }
                if (msg == MSG_STATUS_REQUEST) {
                    // arg 0 while not polling needs no action.
                    if (arg != 0) {
                        transitionTo(STATE_READY_RSSI);
                    }
                    return 1;
                }
                return 0;

            case STATE_READY_RSSI:
                switch (msg) {
                    case MSG_READ_RSSI:
                        // Only a successful read with a negative dBm value is reported, and only
                        // while this object is still the DzPrinter's current blePrinter.
                        if (arg == BluetoothGatt.GATT_SUCCESS && param instanceof Integer) {
                            int rssi = (Integer) param;
                            if (rssi < 0) {
                                DzBluetoothLePrinter owner = (DzBluetoothLePrinter) this;
                                DzPrinter printer = owner.dzPrinter;
                                if (owner == printer.blePrinter) {
                                    String address = BluetoothUtils.getDeviceAddress(owner.device);
                                    Integer rssiValue = rssi;
                                    // The address is looked up in the DzPrinter and reported
                                    // through onProgress with Info as a DiscoveriedPrinter
                                    // carrying the RSSI. This happens only if its name parses to a
                                    // connection type other than None and, for a BLE address, BLE
                                    // is supported.
                                    IDzPrinter.PrinterAddress printerAddress = printer.getPrinterAddress(null, address);
                                    Object discovered = null;
                                    if (printerAddress != null) {
                                        if (BluetoothUtils.parseConnectionTypeAndConfig(printerAddress.name, true, null) != BluetoothUtils.PrinterConnectType.None
                                                && (printerAddress.addressType != IDzPrinter.AddressType.BLE
                                                || DzApplication.isBleSupported())) {
                                            discovered = new IDzPrinter2.DiscoveriedPrinter(printerAddress, printerAddress.addressType, rssiValue);
                                        }
                                    }
                                    if (discovered != null) {
                                        owner.dzPrinter.onProgress(IDzPrinter.GeneralProgress.Info, discovered);
                                    }
                                }
                            }
                        }
                        // The next reading follows 300 ms after each result, whatever its status.
                        sendMessageDelayed(MSG_TIMER, 300L);
                        return 1;
                    case MSG_STATUS_REQUEST:
                        // arg 0 stops polling.
                        if (arg == 0) {
                            transitionTo(STATE_READY_IDLE);
                        }
                        return 0;
                    case MSG_ENTER:
                        sendMessageDelayed(MSG_TIMER, 10L);
                        return 0;
                    case MSG_EXIT:
                        cancelTimers();
                        return 0;
                    case MSG_TIMER:
                        try {
                            // While a read is pending, its MSG_READ_RSSI result schedules the next
                            // read. If a read cannot be started, it is retried after 3 s.
                            if (gatt.readRemoteRssi()) {
                                return 1;
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                        sendMessageDelayed(MSG_TIMER, 3000L);
                        return 1;
                    default:
                        return 0;
                }

            case STATE_WRITING:
                switch (msg) {
                    case MSG_CHARACTERISTIC_WRITE:
                        // A nonzero status on any chunk fails the whole write.
                        if (writeBuffer != null && arg != 0) {
                            finishWrite(false);
                        }
                        return 1;
                    case MSG_TIMEOUT:
                        finishWrite(false);
                        return 1;
                    case MSG_ENTER:
                        if (LOG.isDebugEnabled() && writeRemaining >= 2) {
                            ByteUtils.toHex(writeBuffer[writeOffset + 1], false);
                        }
                        // The whole transfer is bounded by 3 ms per remaining byte plus 3 s. For
                        // example, 1000 bytes gives 6000 ms, after which MSG_TIMEOUT fails the
                        // write.
                        sendMessageDelayed(MSG_TIMEOUT, writeRemaining * 3 + 3000);
                        return 0;
                    case MSG_EXIT:
                        // 数据写入结束，重置发送变量
                        LOG.isDebugEnabled();
                        // Both buffers are released when writing ends, so a parked buffer still
                        // waiting at that point is discarded.
                        pendingBuffer = null;
                        writeBuffer = null;
                        processDeferredMessages();
                        return 0;
                    default:
                        return 0;
                }

            case STATE_WRITE_NEXT:
                switch (msg) {
                    case MSG_ENTER:
                        // A zero-delay timer sends the next chunk from the message loop rather
                        // than inside the entry event.
                        sendMessageDelayed(MSG_TIMER, 0L);
                        return 0;
                    case MSG_EXIT:
                        cancelTimers();
                        return 0;
                    case MSG_TIMER:
                        // Once every byte has been sent, the parked buffer takes over from its
                        // pendingOffset with a 1 ms timer; if there is none, the write finishes as
                        // a success.
                        if (writeRemaining <= 0) {
                            if (pendingBuffer != null) {
                                // 继续发送暂存的数据
                                writeBuffer = pendingBuffer;
                                writeOffset = pendingOffset;
                                writeRemaining = pendingLength;
                                pendingBuffer = null;
                                LOG.isInfoEnabled();
                                sendMessageDelayed(MSG_TIMER, 1L);
                            } else {
                                finishWrite(true);
                            }
                            return 1;
                        }

                        try {
                            // Each chunk is at most writeChunkSize bytes; for example, 45 bytes at
                            // 20 go out as 20, 20 and 5. The copy range is clamped to the buffer
                            // length.
                            int chunk = Math.min(writeRemaining, writeChunkSize);
                            byte[] buffer = writeBuffer;
                            int start = writeOffset;
                            int end = start + chunk;
                            byte[] value = null;
                            if (buffer != null && start >= 0 && end >= 0 && start < end && start < buffer.length) {
                                if (end > buffer.length) {
                                    end = buffer.length;
                                }
                                value = new byte[end - start];
                                ArrayUtils.copy(value, 0, buffer, start, end);
                            }

                            LOG.isDebugEnabled();
                            // The write-without-response type matches the property required in
                            // discoverCharacteristics. Even so, the next chunk waits for
                            // onCharacteristicWrite in STATE_WRITE_WAIT.
                            writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

                            if (writeCharacteristic.setValue(value) && gatt.writeCharacteristic(writeCharacteristic)) {
                                // Offsets advance only after the gatt accepts the chunk.
                                writeOffset += chunk;
                                writeRemaining -= chunk;
                                transitionTo(STATE_WRITE_WAIT);
                                return 1;
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }

                        // A refused write or an exception fails the whole transfer.
                        finishWrite(false);
                        return 1;
                    default:
                        return 0;
                }

            case STATE_WRITE_WAIT:
                switch (msg) {
                    case MSG_CHARACTERISTIC_WRITE:
                        if (writeBuffer != null && arg == BluetoothGatt.GATT_SUCCESS) {
                            // A successful write callback schedules the next chunk after 4 ms for
                            // chunks of 20 bytes or less, or 2 ms for larger ones. A failed status
                            // is not handled here and returns 0.
                            sendMessageDelayed(MSG_TIMER, writeChunkSize <= 20 ? 4L : 2L);
                        }
                        return 0;
                    case MSG_ENTER:
                        // If no callback arrives within 3 ms per chunk byte plus 2 s (2060 ms at
                        // 20 bytes), the timer moves on to the next chunk anyway.
                        sendMessageDelayed(MSG_TIMER, writeChunkSize * 3 + 2000);
                        return 0;
                    case MSG_EXIT:
                        cancelTimers();
                        return 0;
                    case MSG_TIMER:
                        transitionTo(STATE_WRITE_NEXT);
                        return 1;
                    default:
                        return 0;
                }

            default:
                return 0;
        }
    }

    /**
     * Detaches the current gatt under the lock, so isCurrentGatt rejects its remaining callbacks,
     * then closes it through the main handler. CloseGattTask then posts DisconnectTask, which
     * reports Disconnected with the device captured here. With no gatt, nothing happens.
     */
    public final void closeGatt() {
        BluetoothGatt gatt = this.gatt;
        if (gatt != null) {
            BluetoothDevice device = this.device;
            synchronized (this) {
                this.device = null;
                this.gatt = null;
                this.writeCharacteristic = null;
                this.notifyCharacteristics = null;
            }

            MainHandler.get().post(new CloseGattTask(this, gatt, device));
        }
    }

    //===================================== 底层数据接收 =====================================
    public PackageReader dataReceiver;

    /**
     * True while dataReceiver is set; STATE_CONNECTED sets it on entry and clears it on exit.
     */
    final public boolean isConnected() {
        synchronized (this) {
            return dataReceiver != null;
        }
    }

    /****************************************************** Gatt回调 ******************************************************/
    public BluetoothDevice device;
    /**
     * Set by ConnectResultTask and cleared by closeGatt, both under the object's lock.
     * isCurrentGatt compares callbacks against this field.
     */
    public BluetoothGatt gatt;
    /**
     * The characteristic that outgoing chunks are written to.
     */
    public BluetoothGattCharacteristic writeCharacteristic;
    /**
     * Descriptor queue, filled and consumed only in STATE_ENABLING_NOTIFICATIONS.
     */
    public List<BluetoothGattDescriptor> pendingDescriptors;
    public List<BluetoothGattCharacteristic> notifyCharacteristics;

    /**
     * 打印机连接状态改变
     *
     * @param device 连接的蓝牙设备
     * @param state 连接设备状态
     */
    abstract public void onPrinterStateChanged(BluetoothDevice device, IDzPrinter.PrinterState state);

    /**
     * Gatt回调接口实现
     */
    public final class GattCallback extends BluetoothGattCallback {

        /**
         * 回调所属的打印机对象
         */
        BluetoothLePrinter getPrinter() {
            return BluetoothLePrinter.this;
        }

        @Override
        public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            // Each callback that belongs to the current gatt is posted to this printer as a task.
            // The task checks isCurrentGatt again before dispatching, because closeGatt may detach
            // the gatt in between.
            if (isCurrentGatt(gatt)) {
                if (LOG.isDebugEnabled()) {
                    String message = "MyBluetoothGattCallback.onConnectionStateChange(" + gatt.getDevice() + ", " + status + ", " + newState + ")";
                }
                post(new ConnectionStateTask(this, gatt, status, newState));
            }
        }

        @Override
        public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            if (isCurrentGatt(gatt)) {
                if (LOG.isDebugEnabled()) {
                    String message = "MyBluetoothGattCallback.onServicesDiscovered(" + gatt.getDevice() + ", " + status + ")";
                }
                post(new ServicesDiscoveredTask(this, gatt, status));
            }
        }

        @Override
        public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            if (isCurrentGatt(gatt)) {
                byte[] buffer = characteristic.getValue();
                // Empty notifications are dropped here. The value is read at callback time and the
                // array travels with the task.
                if (buffer != null && buffer.length > 0) {
                    if (LOG.isVerboseEnabled()) {
                        String message = "MyBluetoothGattCallback.onCharacteristicChanged(" + gatt.getDevice() + ", " + buffer.length + ")";
                    }
                    post(new CharacteristicChangedTask(this, gatt, buffer));
                }
            }
        }

        @Override
        public final void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            if (isCurrentGatt(gatt)) {
                if (LOG.isVerboseEnabled()) {
                    String message = "MyBluetoothGattCallback.onCharacteristicWrite(" + gatt.getDevice() + ", " + status + ")";
                }
                post(new CharacteristicWriteTask(this, gatt, status));
            }
        }

        @Override
        public final void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
            if (isCurrentGatt(gatt)) {
                if (LOG.isDebugEnabled()) {
                    String message = "MyBluetoothGattCallback.onReadRemoteRssi(" + gatt.getDevice() + ", " + rssi + ", " + status + ")";
                }
                post(new ReadRssiTask(this, gatt, status, rssi));
            }
        }

        @Override
        public final void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            if (isCurrentGatt(gatt)) {
                if (LOG.isDebugEnabled()) {
                    String message = "MyBluetoothGattCallback.onDescriptorWrite(" + gatt.getDevice() + ", " + status + ")";
                }
                post(new DescriptorWriteTask(this, gatt, status));
            }
        }
    }

    // The Client Characteristic Configuration Descriptor
    public static UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");

    /****************************************************** MTU ******************************************************/
    // 依次尝试设置的MTU大小
    public static int[] MTU_SIZES = {153, 63, 23};
    /**
     * Index in MTU_SIZES of the size being requested.
     */
    public int counter = 0;
    /**
     * Bytes per chunk in STATE_WRITE_NEXT; ConnectResultTask resets it to 20 for each new
     * connection.
     */
    public int writeChunkSize = 20;
}
