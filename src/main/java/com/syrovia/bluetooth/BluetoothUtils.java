/*
 * Wraps the Android Bluetooth adapter in null-returning helpers and decides from a device name
 * whether the device is a printer and how it connects. parseConnectionTypeAndConfig does the work
 * for isPrinterDevice, getBondedPrinterDevices and getAddressType. It first checks an LSPP name
 * table. It then checks the text after the last '-' in the name against a pattern, a letter-prefix
 * filter (isNameAllowed) and a check digit. Two suffix digits then select SPP, Dual or BLE, and a
 * PrinterConfig can also receive a dpi and a flag bit. The LSPP table and the prefix filter are
 * static maps built from string resources on first use and reused after that.
 */
package com.syrovia.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.text.TextUtils;

import com.syrovia.common.Logger;
import com.syrovia.common.StringUtils;
import com.syrovia.printer.DzPrinter;
import com.syrovia.printer.IDzPrinter;
import com.syrovia.view.ResourceUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * 蓝牙的一些静态方法公共类
 */
public class BluetoothUtils {

    public static Logger logger = Logger.getLogger("Bluetooth.Utils");

    // 经典蓝牙 SPP 服务的 UUID。
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    // LSPP 设备名称表，首次使用时从资源中加载。
    public static HashMap<String, Boolean> lsppNameSet = null;

    // 设备名称前缀的过滤表：TRUE 表示允许，FALSE 表示禁止；首次使用时从资源中加载。
    public static HashMap<String, Boolean> allowedNames = null;

    // 过滤表中是否含有允许的条目。
    public static boolean hasIncludedNames = false;

    /**
     * 根据本机蓝牙设备对象adapter以及对方设备的硬件地址获取对方的蓝牙设备对象。
     *
     * @param adapter 本机的蓝牙设备。
     * @param address 对方打印机的硬件地址。
     * @return 打印机对应的远程蓝牙设备，失败时返回null。
     */
    public static BluetoothDevice getRemoteDevice(BluetoothAdapter adapter, String address) {
        // A null adapter gives null. Any exception from getRemoteDevice, such as the one thrown
        // for a malformed address, is caught and also gives null, so callers need only a null
        // check.
        if (adapter == null) {
            return null;
        }
        try {
            return adapter.getRemoteDevice(address);
        } catch (Throwable e) {
            if (logger.isErrorEnabled()) {
                Object[] args = {address, e.toString()};
                String.format("BluetoothUtils.getRemoteDevice(.., %s) failed for %s", args);
            }
        }
        return null;
    }

    /**
     * 根据对方设备的硬件地址获取对方的蓝牙设备对象。
     *
     * @param address 对方打印机的硬件地址。
     * @return 打印机对应的远程蓝牙设备，失败时返回null。
     */
    public static BluetoothDevice getRemoteDeviceByAddress(String address) {
        try {
            // The default adapter is null on hardware without Bluetooth, which gives null here, as
            // does any failure inside getRemoteDevice.
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null) {
                return null;
            }
            return getRemoteDevice(adapter, address);
        } catch (Throwable e) {
            if (logger.isErrorEnabled()) {
                Object[] args = {address, e.toString()};
                String.format("BluetoothUtils.getRemoteDevice(%s) failed for %s", args);
            }
        }
        return null;
    }

    /**
     * 根据对方打印机蓝牙设备的名称获取打印机连接类型。
     *
     * @param deviceName 蓝牙设备的名称。
     * @param config     打印机相关配置参数，可为null。
     * @return 返回打印机的连接类型。
     */
    public static PrinterConnectType parseConnectionType(String deviceName, PrinterConfig config) {
        // A null config gives only the type. A non-null config also has its dpi and bit 0x1000 of
        // flags updated, but only when a type is found.
        return parseConnectionTypeAndConfig(deviceName, true, config);
    }

    /**
     * None is also returned for every name that fails a check, so callers compare against None to
     * decide whether a device is a printer.
     */
    public enum PrinterConnectType {
        /** 非打印机蓝牙设备。 */
        None,
        /** 名称在 LSPP 设备列表中的经典蓝牙设备。 */
        LSPP,
        /** 经典蓝牙打印机。 */
        SPP,
        /** 低功耗蓝牙打印机（BLE）。 */
        BLE,
        /** 双模蓝牙打印机（Dual）。 */
        Dual,
    }

    /**
     * Holds settings written by the name parser (dpi and bit 0x1000 of flags) and by PackageReader
     * when the printer reports its dpi. clone gives a separate copy a caller can keep.
     */
    public static final class PrinterConfig implements Cloneable {
        public short tag = -26215;
        public short reserved = 0;  // 预留。

        public String pin = "0000";
        public int flags = 0;               // 属性。
        /**
         * The name parser may replace this default with 180, 203, 300, 360 or 600.
         */
        public int dpi = 203;               // dpi。

        @Override
        public final Object clone() {
            PrinterConfig cfg = null;
            try {
                // super.clone copies every field by value. pin is shared between copies, and
                // Strings cannot be changed.
                cfg = (PrinterConfig) super.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
            return cfg;
        }
    }

    /**
     * 根据打印机蓝牙设备的名称获取打印机连接类型。
     *
     * @param deviceName 打印机蓝牙设备的名称。
     * @param config     从名称后缀中解析出的 dpi 等配置写入此对象，可为null。
     * @return 返回打印机的连接类型。
     */
    public static PrinterConnectType parseConnectionTypeAndConfig(String deviceName, boolean needPin, PrinterConfig config)
    {
        // Every early return gives None, and config is only written after a type has been found.
        PrinterConnectType type = PrinterConnectType.None;
        if (TextUtils.isEmpty(deviceName)) {
            return type;
        }

        // This check runs before any suffix parsing, so a listed name is reported as LSPP even if
        // it has no '-' suffix.
        if (DzPrinter.lsppEnabled) {
            if (lsppNameSet == null) {
                // The table is built from a string resource: items are trimmed and upper-cased,
                // empty items are skipped, and the map is assigned only once it is complete.
                synchronized (BluetoothUtils.class) {
                    HashMap<String, Boolean> names = new HashMap<>();
                    String[] items = StringUtils.split(ResourceUtils.getString(2132082708));
                    if (items != null) {
                        for (String name : items) {
                            if (null == name)
                                name = "";
                            name = name.trim();
                            if (!TextUtils.isEmpty(name)) {
                                names.put(StringUtils.toUpperCase(name), Boolean.TRUE);
                            }
                        }
                    }
                    lsppNameSet = names;
                }
            }
            // Both sides are upper-cased, so the lookup ignores case. isNameAllowed("") is true
            // only when the prefix filter table is empty, so with a non-empty filter a listed name
            // falls through to the suffix checks below.
            if (lsppNameSet.containsKey(StringUtils.toUpperCase(deviceName))) {
                if (isNameAllowed("")) {
                    return PrinterConnectType.LSPP;
                }
            }
        }

        int len = deviceName.length();

        // The suffix is whatever follows the last '-'. A name with no '-', or whose only '-' is at
        // index 0, is not a printer.
        int idx = deviceName.lastIndexOf('-');
        if (idx <= 0) {
            return type;
        }

        // At least 8 characters must follow the '-'. For "P-12345678", idx is 1 and len is 10, and
        // 1 + 8 = 9 < 10, so it passes. "P-1234567" gives 9 >= 9 and is rejected.
        if (idx + 8 >= len) {
            return type;
        }

        String suffix = deviceName.substring(idx + 1);
        // The pattern allows up to two capitals, 4 or 5 digits, 2 or 3 digits or capitals, then 2
        // digits, so the suffix is 8 to 12 characters. The first four characters after any letters
        // are always digits, which the later parseInt of characters 1 and 2 relies on.
        if (!Pattern.matches("^[A-Z]{0,2}[0-9]{4,5}[0-9A-Z]{2,3}[0-9]{2}$", suffix)) {
            return type;
        }

        // This is computed before the prefix is removed, so it is true only for an all-digit
        // suffix with no letter prefix. It chooses between digit-value and character-code
        // weighting below.
        boolean dpiFlags = TextUtils.isDigitsOnly(suffix);
        String name = "";
        int checkSum = 0;
        // Under the pattern, a letter at index 1 can only mean a two-letter prefix, and a letter
        // only at index 0 means one letter. The prefix seeds the checksum with its character
        // codes, e.g. "AB" gives 65*11 + 66*13 = 1573.
        if (!Character.isDigit(suffix.charAt(1))) {    // 两个字母的前缀。
            name = suffix.substring(0, 2);
            suffix = suffix.substring(2);
            checkSum = name.charAt(0) * 11 + name.charAt(1) * 13;
        } else if (!Character.isDigit(suffix.charAt(0))) {   // 一个字母的前缀。
            name = suffix.substring(0, 1);
            suffix = suffix.substring(1);
            checkSum = name.charAt(0) * 17;
        }

        // The prefix must pass isNameAllowed. An empty prefix (all digits) passes only when the
        // filter table is empty.
        if (suffix.length() < 8 || !isNameAllowed(name)) {
            return type;
        }

        // 纯数字、长度为8且第4位为'0'的后缀不做校验。
        if (!dpiFlags || suffix.length() >= 9 || suffix.charAt(3) != '0') {
            if (dpiFlags) {
                checkSum += (suffix.charAt(0) - '0') * 2;
                checkSum += (suffix.charAt(1) - '0') * 3;
                checkSum += (suffix.charAt(2) - '0') * 5;
                for (int i = 4; i < suffix.length(); i++) {
                    checkSum += (suffix.charAt(i) - '0') * ((i & 1) == 0 ? 7 : 9);
                }
            } else {
                // Suffixes containing letters weight full character codes rather than digit
                // values, so '0' counts as 48 and 'A' as 65.
                checkSum += suffix.charAt(0) * 2;
                checkSum += suffix.charAt(1) * 3;
                checkSum += suffix.charAt(2) * 5;
                for (int i = 4; i < suffix.length(); i++) {
                    checkSum += suffix.charAt(i) * ((i & 1) == 0 ? 7 : 9);
                }
            }
            // The sum is never negative, so checkSum % 10 is 0 to 9 and always indexes the
            // ten-character table. For the 233 example, the character at index 3 must equal
            // suffix.charAt(3).
            if ("5682904137".charAt(checkSum % 10) != suffix.charAt(3)) {
                return type;
            }
        }

        // Characters 1 and 2 form a number from 0 to 99, which is divided by 20. 00-19 gives SPP,
        // 20-39 Dual, 40-59 BLE, and 60-99 None. For "12345678" the digits are "23", and 23 / 20 =
        // 1, which is Dual.
        int typ = Integer.parseInt(suffix.substring(1, 3)) / 20;
        switch (typ) {
            case 0:
                type = PrinterConnectType.SPP;
                break;
            case 1:
                type = PrinterConnectType.Dual;
                break;
            case 2:
                type = PrinterConnectType.BLE;
                break;
            default:
                return type;
        }

        if (config != null) {
            // A digit x at index 4 of a suffix of 9 or more characters sets bit 0x1000 when x >= 5
            // and clears it otherwise, and x % 5 picks the dpi. For example, x = 7 sets the bit,
            // and 7 % 5 = 2 gives 203.
            if (suffix.length() >= 9 && Character.isDigit(suffix.charAt(4))) {
                int x = suffix.charAt(4) - '0';
                config.flags = x >= 5 ? (config.flags | 0x1000) : (config.flags & ~0x1000);
                switch (x % 5) {
                    case 0:
                        config.dpi = 360;
                        break;
                    case 1:
                        config.dpi = 180;
                        break;
                    case 2:
                        config.dpi = 203;
                        break;
                    case 3:
                        config.dpi = 300;
                        break;
                    case 4:
                        config.dpi = 600;
                        break;
                }
            } else {
                // Without a digit at index 4, the bit is cleared and the dpi depends only on
                // whether a letter prefix was present.
                config.flags &= ~0x1000;
                config.dpi = TextUtils.isEmpty(name) ? 203 : 300;   // 带前缀的设备定为300dpi。
            }
        }

        return type;
    }

    /**
     * 获取蓝牙设备的地址
     *
     * @param device 蓝牙设备
     * @return 如果无法获取蓝牙设备地址或device为null则返回null
     */
    public static String getDeviceAddress(BluetoothDevice device) {
        // A null device or a failing getAddress gives null. A found address is returned
        // upper-cased, so results always use one case.
        if (device == null) {
            return null;
        }
        try {
            return StringUtils.toUpperCase(device.getAddress());
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 获取已配对的打印机蓝牙设备
     */
    public static Set<BluetoothDevice> getBondedPrinterDevices() {
        // The result is never null. A missing adapter or a failure reading bonded devices gives an
        // empty set, and only devices whose names parse to a type other than None are kept.
        Set<BluetoothDevice> devices = null;
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter != null) {
                devices = adapter.getBondedDevices();
            }
        } catch (Throwable e) {
            if (logger.isErrorEnabled()) {
                Object[] args = {e.toString()};
                String.format("BluetoothUtils.getBondedDevices() failed for %s", args);
            }
        }
        if (devices == null) {
            devices = new HashSet<>();
        }
        Set<BluetoothDevice> printers = new HashSet<>();
        for (BluetoothDevice device : devices) {
            if (isPrinterDevice(device)) {
                printers.add(device);
            }
        }
        return printers;
    }

    /**
     * 关闭蓝牙Socket
     */
    public static void closeSocket(BluetoothSocket socket) {
        // Each close has its own try, so a failure on one stream still lets the other stream and
        // the socket close. All exceptions are swallowed.
        if (socket != null) {
            try {
                socket.getInputStream().close();
            } catch (Throwable e) {
            }
            try {
                socket.getOutputStream().close();
            } catch (Throwable e) {
            }
            try {
                socket.close();
            } catch (Throwable e) {
            }
        }
    }

    /**
     * 设置通过程序自动配对时输入的密码
     * <p>该方法通过反射调用 setPin 实现，失败时返回false</p>
     *
     * @param bluetoothDevice 设备
     * @param pin             密码
     * @return 操作是否成功
     */
    public static boolean setDevicePin(BluetoothDevice bluetoothDevice, String pin) {
        boolean result = false;
        try {
            // setPin is found by reflection on the device's runtime class. A missing method, a
            // failed call or a null device is caught by the inner handler and printed. A null pin
            // throws in getBytes and is silently caught by the outer handler. Each of these leaves
            // result false.
            byte[] btPin = pin.getBytes("UTF-8");
            try {
                result = (Boolean) bluetoothDevice.getClass()
                        .getMethod("setPin", byte[].class)
                        .invoke(bluetoothDevice, new Object[]{btPin});
            } catch (Throwable h) {
                h.printStackTrace();
            }
        } catch (Throwable e) {
        }
        return result;
    }

    /**
     * 根据蓝牙连接地址获取该设备蓝牙的名字
     *
     * @param deviceAddress 设备连接地址
     * @return 该蓝牙连接设备的名字,如果没找到或者找不到蓝牙模块则返回空字符串
     */
    public static String getDeviceName(String deviceAddress) {
        // Returns "" when the adapter is missing, the address is unknown or the lookup throws.
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        String name = "";
        try {
            BluetoothDevice d = getRemoteDevice(mBluetoothAdapter, deviceAddress);
            if (d != null) {
                name = d.getName();
            }
        } catch (Throwable e) {
        }
        return name;
    }

    /**
     * 尝试取消当前搜索带来的负载
     */
    public static void cancelDiscovery() {
        try {
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // Cancels only while a discovery is running. Exceptions are printed and ignored.
            if (mBluetoothAdapter != null && mBluetoothAdapter.isDiscovering()) {
                mBluetoothAdapter.cancelDiscovery();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取打印机地址的类型：BLE、SPP、Dual
     *
     * @param address 打印机地址
     * @return 打印机地址类型
     */
    public static IDzPrinter.AddressType getAddressType(String address) {
        // The argument goes through the same parser as device names, so only a string with a valid
        // '-' suffix yields a type. LSPP is reported as SPP, and None gives null.
        switch (parseConnectionType(address, null)) {
            case SPP:
            case LSPP:
                return IDzPrinter.AddressType.SPP;
            case BLE:
                return IDzPrinter.AddressType.BLE;
            case Dual:
                return IDzPrinter.AddressType.DUAL;
            case None:
            default:
                return null;
        }
    }

    /**
     * 获取程序配对设备蓝牙的状态
     *
     * @param deviceAddress 设备地址
     * @return 系统蓝牙API的状态BluetoothDevice.BOND
     */
    public static int getBondState(String deviceAddress) {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // BOND_NONE is also returned when the adapter or device is unavailable or the query
        // throws, so those cases look the same as an unbonded device.
        int status = BluetoothDevice.BOND_NONE;
        try {
            BluetoothDevice d = getRemoteDevice(mBluetoothAdapter, deviceAddress);
            if (d != null) {
                status = d.getBondState();
            }
        } catch (Throwable e) {
        }
        return status;
    }

    /**
     * 去掉设备名称的“-”后缀
     *
     * @param ble 设备名称
     * @return 去掉“-”后缀的设备名称
     */
    public static String stripSuffix(String ble) {
        if (TextUtils.isEmpty(ble)) {
            return ble;
        }
        // Only the part after the last '-' is removed: "Printer-A-01" gives "Printer-A". A '-' at
        // index 0 leaves the name unchanged.
        int idx = ble.lastIndexOf('-');
        if (idx > 0) {
            return ble.substring(0, idx);
        }
        return ble;
    }

    /**
     * 判断蓝牙设备是否是打印机设备
     *
     * @param bd 蓝牙设备
     * @return true打印机false不是
     */
    public static boolean isPrinterDevice(BluetoothDevice bd) {
        PrinterConnectType type = PrinterConnectType.None;
        if (null != bd) {
            // A null or empty name is mapped to None by the parser.
            type = parseConnectionType(bd.getName(), null);
        }
        return (PrinterConnectType.None != type);
    }

    /**
     * 搜索一个Printer。
     *
     * @param address - 含“:”时按硬件地址搜索，否则按蓝牙名称（可带或不带“-”后缀）搜索。
     * @return 搜索到的Printer。
     */
    public static IDzPrinter.PrinterAddress findPrinterAddress(String address) {
        String addr = address;
        IDzPrinter.PrinterAddress ret;
        Iterator<IDzPrinter.PrinterAddress> itor;
        List<IDzPrinter.PrinterAddress> addrs = IDzPrinter.Factory.getPrinterAddresses(null);
        if (TextUtils.isEmpty(addr)) {
            return null;
        } else if (addr.indexOf(':') > 0) {
            itor = addrs.iterator();
            while (itor.hasNext()) {
                ret = itor.next();
                if (addr.equalsIgnoreCase(ret.macAddress)) {
                    return ret;
                }
            }
        } else {
            ret = null;
            // Each item from StringUtils.split is compared, ignoring case, with the full shown
            // name and with that name minus its '-' suffix. Within one item the first match wins,
            // but a later item's match replaces it, so the result belongs to the last item that
            // matched.
            String[] names = StringUtils.split(addr);
            for (String name : names) {
                if (!TextUtils.isEmpty(name)) {
                    itor = addrs.iterator();
                    while (itor.hasNext()) {
                        IDzPrinter.PrinterAddress pa = itor.next();
                        if (name.equalsIgnoreCase(pa.shownName) || name.equalsIgnoreCase(stripSuffix(pa.shownName))) {
                            ret = pa;
                            break;
                        }
                    }
                }
            }
            return ret;
        }
        return null;
    }

    /**
     * 判断设备名称前缀是否允许。
     * <p>过滤表为空时全部允许；前缀为空时不允许；"D"、"O"总是允许；
     * 表中没有的前缀，仅当表中没有允许的条目时才允许。</p>
     *
     * @param name 设备名称前缀
     * @return 是否允许
     */
    public static boolean isNameAllowed(String name) {
        // The table is built once from a string resource. "+X" and a bare "X" allow X and set
        // hasIncludedNames, and "-X" denies X. Entries are trimmed and upper-cased first.
        if (allowedNames == null) {
            String text = ResourceUtils.getString(2132082711);
            synchronized (BluetoothUtils.class) {
                HashMap<String, Boolean> names = new HashMap<>();
                hasIncludedNames = false;
                String[] items = StringUtils.split(text);
                if (items != null) {
                    for (String item : items) {
                        if (item == null) {
                            item = "";
                        }
                        String key = StringUtils.toUpperCase(item.trim());
                        if (!TextUtils.isEmpty(key)) {
                            char first = key.charAt(0);
                            if (first == '+') {
                                String value = key.substring(1).trim();
                                if (!TextUtils.isEmpty(value)) {
                                    names.put(value, Boolean.TRUE);
                                    hasIncludedNames = true;
                                }
                            } else if (first == '-') {
                                String value = key.substring(1).trim();
                                if (!TextUtils.isEmpty(value)) {
                                    names.put(value, Boolean.FALSE);
                                }
                            } else {
                                names.put(key, Boolean.TRUE);
                                hasIncludedNames = true;
                            }
                        }
                    }
                }
                allowedNames = names;
            }
        }
        // Example with table {AB allowed, CD denied}: "AB" is true, "CD" false, and "EF" false
        // because an allowed entry exists. With only the denied "CD", "EF" would be true. "D" and
        // "O" are checked before the table, so a "-D" entry cannot deny them.
        if (allowedNames.isEmpty()) {
            return true;
        }
        if (TextUtils.isEmpty(name)) {
            return false;
        }
        if ("D".equals(name) || "O".equals(name)) {
            return true;
        }
        // The name is looked up as given, not upper-cased. Prefixes from the parser are already
        // capitals because of the pattern.
        if (allowedNames.containsKey(name)) {
            return allowedNames.get(name).booleanValue();
        }
        return !hasIncludedNames;
    }
}
