package com.melbebex.www.jcprintersdk;

/**
 * Fixed frames of the printer protocol and the status shared between the SDK classes.
 * <p>
 * Every frame is 0x55 0x55, command, payload length, payload, the XOR of command, length and
 * payload, then 0xAA 0xAA (see DataFrame and DataSend.generateVariableInstructionData). The
 * commands the code writes out itself (0x13 page size, 0x17 width, 0x1E top margin, 0x21 density,
 * 0x22 speed, 0x23 label type, 0x26 language, 0x27 shutdown time, 0x2D material, 0x52 history,
 * 0x70 RFID write, 0x8E calibration, 0xA6 pause) and the replies it reads (0xB3 page count, 0xB5
 * status, 0xDB error, 0xE0 progress, 0x62/0x63 history, 0x1B/0x1D RFID) fix the rest of the
 * table: a print-flow command is answered by the next command number (0x01 start job -> 0x02,
 * 0x03 page start -> 0x04, 0x13 -> 0x14, 0x15 copies -> 0x16, 0xE3 page end -> 0xE4, 0xF3 job end
 * -> 0xF4), a setter 0x2n by 0x3n, a query 0xAn by 0xBn, and the info request 0x40 for type n by
 * 0x40 + n. A one-byte reply payload of 1 means success and 0 failure.
 * <p>
 * Names that stand for the same frame (the readers of one reply use different names for it) are
 * kept as references to the one array.
 */
public class PrinterConstants {

    /**
     * Builds 55 55, command, length, payload, check, AA AA, a frame of payload length + 7 bytes.
     * Example: frame(0xDC, 0x01) is 55 55 DC 01 01 DC AA AA, where the check is 0xDC ^ 1 ^ 1.
     */
    private static byte[] frame(int command, int... payload) {
        byte[] data = new byte[payload.length + 7];
        data[0] = 0x55;
        data[1] = 0x55;
        data[2] = (byte) command;
        // The length fits one byte, so a payload over 255 bytes would wrap.
        data[3] = (byte) payload.length;
        // The length byte is covered by the check along with the command and payload.
        int check = command ^ payload.length;
        for (int i = 0; i < payload.length; i++) {
            data[4 + i] = (byte) payload[i];
            check ^= payload[i];
        }
        data[4 + payload.length] = (byte) check;
        data[5 + payload.length] = (byte) 0xaa;
        data[6 + payload.length] = (byte) 0xaa;
        return data;
    }

    /**
     * Only the three leading bytes: matched against incoming data to recognise a reply by its
     * command, whatever its payload, as DataCheck.isContainData does with ADVANCED_DATA_HEADER.
     */
    private static byte[] head(int command) {
        return new byte[]{0x55, 0x55, (byte) command};
    }

    // ---------------------------------------------------------------- connection
    public static final byte[] connectCommand = frame(0xC1, 0x01);
    /**
     * Every array here is shared by all its aliases and users; writing into one changes them all.
     * Because the wake-up frame is the same array as the connect frame, the two can never differ.
     */
    public static final byte[] wakeUpCommand = connectCommand;
    /**
     * The 0xC2 replies differ only in the payload byte (0 to 4) and the check byte.
     */
    public static final byte[] connectResponseProtocol0 = frame(0xC2, 0x00);
    public static final byte[] connectResponseProtocol1 = frame(0xC2, 0x01);
    public static final byte[] connectResponseProtocol2 = frame(0xC2, 0x02);
    public static final byte[] connectResponseCompatible = frame(0xC2, 0x03);
    public static final byte[] connectRefuse = frame(0xC2, 0x04);
    /**
     * These names reuse the arrays above: connectSuccess is payload 1, connectSuccess_B1 payload
     * 0, connectSuccess_H10 payload 2 and connectSuccess_H1 payload 3.
     */
    public static final byte[] connectSuccess = connectResponseProtocol1;
    public static final byte[] connectSuccess_B1 = connectResponseProtocol0;
    public static final byte[] connectSuccess_H10 = connectResponseProtocol2;
    public static final byte[] connectSuccess_H1 = connectResponseCompatible;

    /**
     * Heartbeat request; the printer answers with an ADVANCED_DATA_HEADER status frame.
     */
    public static final byte[] heartbeatCommand = frame(0xDC, 0x01);
    /**
     * Matches the start, 55 55 DD, of the reply to the heartbeat request above (55 55 DC 01 01 DC
     * AA AA).
     */
    public static final byte[] ADVANCED_DATA_HEADER = head(0xDD);
    /**
     * Whole status frame lengths per printer family (payload plus 7).
     */
    public static final int COVER_POWER_DATA_LENGTH = 17;
    /**
     * Payloads are 10, 13, 19 and 20 bytes; for example, 17 - 7 = 10 for COVER_POWER_DATA_LENGTH.
     */
    public static final int FULL_STATUS_DATA_LENGTH = 20;
    public static final int EXTENDED_STATUS_DATA_LENGTH = 26;
    public static final int PAPER_RFID_DATA_LENGTH = 27;

    // ---------------------------------------------------------------- generic replies
    /**
     * Printer error frame, the error code is the first payload byte.
     */
    public static final byte[] errorResponseHead = head(0xDB);
    /**
     * The error code sits at offset 4, after header, command and length; all six error names are
     * one array.
     */
    public static final byte[] errorFrameHead = errorResponseHead;
    public static final byte[] errorHead = errorResponseHead;
    public static final byte[] printErrorFrameHead = errorResponseHead;
    public static final byte[] PRINT_ERROR_RESPONSE_HEAD = errorResponseHead;
    public static final byte[] printError = errorResponseHead;
    public static final byte[] printInBusy = head(0xD5);
    public static final byte[] DEVICE_BUSY = printInBusy;
    public static final byte[] processInterruption = head(0xD9);
    /**
     * Reply with command 0: the command is not supported.
     */
    public static final byte[] UNSUPPORTED_RESPONSE = {0x55, 0x55, 0x00, 0x01};
    /**
     * Four bytes running through a length of 1, so this matches any command-0 reply whatever its
     * payload byte.
     */
    public static final byte[] REFUSED_RESPONSE = UNSUPPORTED_RESPONSE;
    public static final byte[] RESPONSE_INVALID = UNSUPPORTED_RESPONSE;
    public static final byte[] cmdZeroOne = UNSUPPORTED_RESPONSE;
    /**
     * Reply that the printer failed to carry out the command.
     */
    public static final byte[] FAILURE_RESPONSE = {0x55, 0x55, (byte) -60, 0x00};
    /**
     * (byte) -60 is 0xC4; with a length of 0 there is no payload, so these four bytes cover
     * everything except the check and tail.
     */
    public static final byte[] COMMUNICATION_ERROR_RESPONSE = FAILURE_RESPONSE;
    public static final byte[] RESPONSE_ERROR = FAILURE_RESPONSE;
    public static final byte[] DATA_ERROR = FAILURE_RESPONSE;
    public static final byte[] TIMEOUT_RESPONSE = FAILURE_RESPONSE;
    public static final byte[] cmdNegSixtyZero = FAILURE_RESPONSE;

    // ---------------------------------------------------------------- information (request 0x40)
    /**
     * Reply command of the information request for type index + 1 (DataGenerator
     * .generateGetPrinterInfoType).
     */
    public static final byte[] RESPONSE_COMMAND_CODES = {0x41, 0x42, 0x43, 0x44, 0x45, 0x46, 0x47, 0x48, 0x49, 0x4A, 0x54, 0x4C, 0x4D, 0x4E};
    /**
     * Prefixes of the info replies. In RESPONSE_COMMAND_CODES above, index i answers type i + 1,
     * so type 1 is answered by 0x41. Index 10 holds 0x54 rather than 0x4B, so type 11 is answered
     * by 0x54.
     */
    public static final byte[] GET_DENSITY_INSTRUCTION = head(0x41);
    public static final byte[] DENSITY_COMMAND = GET_DENSITY_INSTRUCTION;
    public static final byte[] GET_DENSITY_COMMAND = GET_DENSITY_INSTRUCTION;
    public static final byte[] cmdShortA = GET_DENSITY_INSTRUCTION;
    public static final byte[] GET_SPEED_INSTRUCTION = head(0x42);
    public static final byte[] GET_SPEED_COMMAND = GET_SPEED_INSTRUCTION;
    public static final byte[] cmdShortB = GET_SPEED_INSTRUCTION;
    public static final byte[] GET_LABEL_TYPE_INSTRUCTION = head(0x43);
    public static final byte[] GET_LABEL_TYPE_COMMAND = GET_LABEL_TYPE_INSTRUCTION;
    public static final byte[] LABEL_TYPE = GET_LABEL_TYPE_INSTRUCTION;
    public static final byte[] LABEL_TYPE_CMD = GET_LABEL_TYPE_INSTRUCTION;
    public static final byte[] LABEL_TYPE_COMMAND = GET_LABEL_TYPE_INSTRUCTION;
    public static final byte[] LABEL_TYPE_INSTRUCTION = GET_LABEL_TYPE_INSTRUCTION;
    public static final byte[] cmdShortC = GET_LABEL_TYPE_INSTRUCTION;
    /**
     * 0x46 answers type 6 and 0x47 answers type 7.
     */
    public static final byte[] GET_LANGUAGE_INSTRUCTION = head(0x46);
    public static final byte[] GET_AUTO_SHUTDOWN_TIME_INSTRUCTION = head(0x47);
    public static final byte[] AUTO_SHUTDOWN_TIME_COMMAND = GET_AUTO_SHUTDOWN_TIME_INSTRUCTION;
    public static final byte[] cmdShortG = GET_AUTO_SHUTDOWN_TIME_INSTRUCTION;
    public static final byte[] printerTypeCommand = head(0x48);
    public static final byte[] GET_SOFTWARE_VERSION_INSTRUCTION = head(0x49);
    public static final byte[] SOFTWARE_VERSION_COMMAND = GET_SOFTWARE_VERSION_INSTRUCTION;
    public static final byte[] cmdShortI = GET_SOFTWARE_VERSION_INSTRUCTION;
    public static final byte[] GET_ELECTRICITY_INSTRUCTION = head(0x4A);
    public static final byte[] ELECTRICITY_COMMAND = GET_ELECTRICITY_INSTRUCTION;
    public static final byte[] cmdElectricity = GET_ELECTRICITY_INSTRUCTION;
    /**
     * 0x54 answers type 11, the one entry that breaks the 0x40 + n rule.
     */
    public static final byte[] GET_SN_INSTRUCTION = head(0x54);
    public static final byte[] GET_SN_COMMAND = GET_SN_INSTRUCTION;
    public static final byte[] SN_CMD = GET_SN_INSTRUCTION;
    public static final byte[] SN_COMMAND = GET_SN_INSTRUCTION;
    public static final byte[] SN_INSTRUCTION = GET_SN_INSTRUCTION;
    public static final byte[] cmdShortT = GET_SN_INSTRUCTION;
    public static final byte[] GET_HARDWARE_VERSION_INSTRUCTION = head(0x4C);
    public static final byte[] HARDWARE_VERSION_COMMAND = GET_HARDWARE_VERSION_INSTRUCTION;
    public static final byte[] cmdHardwareVersion = GET_HARDWARE_VERSION_INSTRUCTION;
    public static final byte[] cmdShortL = GET_HARDWARE_VERSION_INSTRUCTION;
    public static final byte[] GET_BLUETOOTH_ADDRESS_INSTRUCTION = head(0x4D);
    public static final byte[] BLUETOOTH_ADDRESS_CMD = GET_BLUETOOTH_ADDRESS_INSTRUCTION;
    public static final byte[] BLUETOOTH_ADDRESS_COMMAND = GET_BLUETOOTH_ADDRESS_INSTRUCTION;
    public static final byte[] MAC_ADDRESS_INSTRUCTION = GET_BLUETOOTH_ADDRESS_INSTRUCTION;
    public static final byte[] cmdShortM = GET_BLUETOOTH_ADDRESS_INSTRUCTION;
    public static final byte[] GET_PRINT_MODE_INSTRUCTION = head(0x4E);

    public static final byte[] printerInfoCommand = frame(0x5A, 0x01);
    /**
     * Reply to the 0x5A request above.
     */
    public static final byte[] printerInfoResponse = head(0x5B);
    public static final byte[] PRINTER_INFO_HEADER = printerInfoResponse;
    public static final byte[] rfidInfoCommand = frame(0x1A, 0x01);
    public static final byte[] rfidInfoResponse = head(0x1B);
    public static final byte[] RFID_PARAMETER_HEADER = rfidInfoResponse;
    /**
     * The header 55 55 1B is also a prefix of this failure frame, so a reader must test for the
     * failure frame before the header; the same holds for the 0x1D pair below.
     */
    public static final byte[] RFID_PARAMETER_FAIL = frame(0x1B, 0x00);
    public static final byte[] rfid2InfoCommand = frame(0x1C, 0x01);
    public static final byte[] rfid2InfoResponse = head(0x1D);
    public static final byte[] RFID_PARAMETER_HEADER_2 = rfid2InfoResponse;
    public static final byte[] RFID_PARAMETER_FAIL_2 = frame(0x1D, 0x00);
    public static final byte[] getPrinterPrintTimes = frame(0x5C, 0x01);
    public static final byte[] getPrinterPrintTimesResponse = head(0x5D);
    public static final byte[] RFID_SUCCESS_TIMES_HEADER = getPrinterPrintTimesResponse;
    public static final byte[] historyMorePackets = head(0x62);
    public static final byte[] historyLastPacket = head(0x63);
    public static final byte[] getPrinterStatusMachine = frame(0xA5, 0x01);
    public static final byte[] printQueryCommand = frame(0xA1, 0x01);
    /**
     * Idle reply with payload 0 to the 0xA1 query, following the 0xAn -> 0xBn rule.
     */
    public static final byte[] printQueryIdle = frame(0xB1, 0x00);

    // ---------------------------------------------------------------- print flow
    public static final byte[] printStartInstruction = frame(0x01, 0x01);
    /**
     * Each step's success and error replies differ only in the payload (1 or 0) and hence the
     * check byte. The order is 0x01 job, 0x03 page, 0xE3 page end, 0xF3 job end.
     */
    public static final byte[] printStartSuccess = frame(0x02, 0x01);
    public static final byte[] printStartError = frame(0x02, 0x00);
    public static final byte[] pageStartInstruction = frame(0x03, 0x01);
    public static final byte[] pageStartSuccess = frame(0x04, 0x01);
    public static final byte[] pageStartError = frame(0x04, 0x00);
    public static final byte[] pageNumberSuccess = frame(0x06, 0x01);
    public static final byte[] pageHeightSuccess = frame(0x14, 0x01);
    public static final byte[] pageSizeSuccess = pageHeightSuccess;
    public static final byte[] printNumberSuccess = frame(0x16, 0x01);
    /**
     * 0x18 answers the 0x17 width command; 0x1F below answers the 0x1E top margin.
     */
    public static final byte[] pageWidthSuccess = frame(0x18, 0x01);
    public static final byte[] pageTopMarginSuccess = frame(0x1F, 0x01);
    public static final byte[] allowPrintClearCommand = frame(0x20, 0x01);
    public static final byte[] allowPrintClearSuccess = frame(0x30, 0x01);
    /**
     * 0x71 answers the 0x70 RFID write.
     */
    public static final byte[] rfidWriteSuccess = frame(0x71, 0x01);
    public static final byte[] rfidWriteFail = frame(0x71, 0x00);
    public static final byte[] pageNumberQueryCommand = frame(0xA3, 0x01);
    /**
     * Page count reply: the count printed so far is big-endian at offsets 4 and 5.
     */
    public static final byte[] pageNumberQueryResponse = head(0xB3);
    /**
     * Example: bytes 0x01 0x2C at offsets 4 and 5 mean 300 pages.
     */
    public static final byte[] pageNumberHead = pageNumberQueryResponse;
    public static final byte[] pageNumberFrameHead = pageNumberQueryResponse;
    public static final byte[] pageProgressFrameHead = pageNumberQueryResponse;
    public static final byte[] PAGE_NUMBER = pageNumberQueryResponse;
    public static final byte[] PRINT_PROGRESS_RESPONSE_HEAD = pageNumberQueryResponse;
    /**
     * Reply to the 0xA6 pause, by the 0xAn -> 0xBn rule.
     */
    public static final byte[] PAUSE_OR_RESUME_SUCCESS = frame(0xB6, 0x01);
    /**
     * Cancel 0xDA is answered by 0xD0, outside the next-number rule.
     */
    public static final byte[] printCancelInstruction = frame(0xDA, 0x01);
    public static final byte[] printCanceledSuccessfully = frame(0xD0, 0x01);
    public static final byte[] printCancelInProgress = frame(0xD0, 0x00);
    /**
     * This prefix also matches both cancel replies above, so test the full frames first; 0xF4
     * below prefixes both job-end replies in the same way.
     */
    public static final byte[] printCancelPageNumberResponse = head(0xD0);
    public static final byte[] END_JOB = printCancelPageNumberResponse;
    public static final byte[] pageFinishInstruction = frame(0xE3, 0x01);
    public static final byte[] pageFinishSuccess = frame(0xE4, 0x01);
    public static final byte[] pageFinishError = frame(0xE4, 0x00);
    public static final byte[] printFinishInstruction = frame(0xF3, 0x01);
    public static final byte[] printFinishSuccess = frame(0xF4, 0x01);
    public static final byte[] printFinishError = frame(0xF4, 0x00);
    public static final byte[] printEndPageNumberResponse = head(0xF4);
    public static final byte[] END_TASK = printEndPageNumberResponse;

    // ---------------------------------------------------------------- setters
    public static final byte[] printerDensitySetterSuccess = frame(0x31, 0x01);
    /**
     * Replies to the 0x2n setters: 0x31 density (0x21), 0x32 speed, 0x33 label type, 0x36
     * language, 0x37 shutdown time.
     */
    public static final byte[] printerDensitySetterFail = frame(0x31, 0x00);
    public static final byte[] printerSpeedSetterSuccess = frame(0x32, 0x01);
    public static final byte[] printerSpeedSetterFail = frame(0x32, 0x00);
    public static final byte[] printerLabelSetterSuccess = frame(0x33, 0x01);
    public static final byte[] printerLabelSetterFail = frame(0x33, 0x00);
    public static final byte[] printerLanguageSetterSuccess = frame(0x36, 0x01);
    public static final byte[] printerLanguageSetterFail = frame(0x36, 0x00);
    public static final byte[] printerAutoShutDownTimeSetterSuccess = frame(0x37, 0x01);
    public static final byte[] printerAutoShutDownTimeSetterFail = frame(0x37, 0x00);
    /**
     * Reset 0x28 follows the same rule and is answered by 0x38.
     */
    public static final byte[] printerResetCommand = frame(0x28, 0x01);
    public static final byte[] printerResetSuccess = frame(0x38, 0x01);
    public static final byte[] printerResetFail = frame(0x38, 0x00);
    /**
     * The two mode frames differ only in payload 1 or 2; both are answered by 0x3B.
     */
    public static final byte[] printMode1Set = frame(0x2B, 0x01);
    public static final byte[] printMode2Set = frame(0x2B, 0x02);
    public static final byte[] printModeSetSuccess = frame(0x3B, 0x01);
    public static final byte[] printModeSetFail = frame(0x3B, 0x00);
    public static final byte[] labelMaterialSuccess = frame(0x3D, 0x01);
    public static final byte[] labelMaterialFail = frame(0x3D, 0x00);
    /**
     * Calibration 0x8E is answered by 0x9E, outside the 0x2n -> 0x3n rule.
     */
    public static final byte[] printerLabelPositioningCalibrationSetterSuccess = frame(0x9E, 0x01);
    public static final byte[] printerLabelPositioningCalibrationSetterFail = frame(0x9E, 0x00);
    /**
     * Only the prefix: the sender must add length, payload, check and the AA AA tail. The reply is
     * 0x6E.
     */
    public static final byte[] wifiPasswordNameSetterCommand = head(0x5E);
    public static final byte[] wifiSetterSuccess = frame(0x6E, 0x01);
    public static final byte[] wifiSetterFailed = frame(0x6E, 0x00);
    /**
     * 0x5F is answered by 0x6F, whose payload is read past this prefix.
     */
    public static final byte[] wifiIpV2GetterCommand = frame(0x5F, 0x01);
    public static final byte[] wifiIpV2GetterSuccess = head(0x6F);

    // ---------------------------------------------------------------- firmware upgrade
    /*
     * CRC-checked upgrade handshakes pass these bodies (command 0x9B, 3 data bytes) through
     * DataGenerator.generateCyclicRedundancyCheck; the BBC and XOR variants use plain frames.
     */
    public static final byte[] CRC_READY_RESPONSE = {(byte) 0x9B, 0x03, 0x00, 0x00, 0x01};
    /**
     * These are bodies, not frames: command 0x9B, length 3, three data bytes, which
     * DataGenerator.generateCyclicRedundancyCheck turns into the frames sent. They differ only in
     * the last byte (1, 6, 2, 3 or 4), which alone tells them apart. Each group of names below is
     * one array.
     */
    public static final byte[] CRC_READY_ACK = CRC_READY_RESPONSE;
    public static final byte[] CRC_UPGRADE_READY = CRC_READY_RESPONSE;
    public static final byte[] CMD_UPDATE_DATA_FIRMWARE_READY = CRC_READY_RESPONSE;
    public static final byte[] UPGRADE_READY_RESPONSE = CRC_READY_RESPONSE;
    public static final byte[] UPGRADE_CRC_REQUEST = {(byte) 0x9B, 0x03, 0x00, 0x00, 0x06};
    public static final byte[] upgradeCrcRequest = UPGRADE_CRC_REQUEST;
    public static final byte[] CRC_ACCEPT_RESPONSE = {(byte) 0x9B, 0x03, 0x00, 0x00, 0x02};
    public static final byte[] CRC_SUCCESS_ACK = CRC_ACCEPT_RESPONSE;
    public static final byte[] CRC_UPGRADE_COMPLETE = CRC_ACCEPT_RESPONSE;
    public static final byte[] cmdNegNinetyNineShortOne = CRC_ACCEPT_RESPONSE;
    public static final byte[] UPGRADE_TRANSFER_DONE_RESPONSE = CRC_ACCEPT_RESPONSE;
    public static final byte[] UPGRADE_COMPLETE_RESPONSE = CRC_ACCEPT_RESPONSE;
    public static final byte[] upgradeFinished = CRC_ACCEPT_RESPONSE;
    public static final byte[] CRC_CONFIRM_INSTRUCTION = {(byte) 0x9B, 0x03, 0x00, 0x00, 0x03};
    public static final byte[] CRC_CONFIRM_ACK = CRC_CONFIRM_INSTRUCTION;
    public static final byte[] CRC_UPGRADE_COMPLETE_CONFIRM = CRC_CONFIRM_INSTRUCTION;
    public static final byte[] cmdNegNinetyTen = CRC_CONFIRM_INSTRUCTION;
    public static final byte[] UPGRADE_FINISH_COMMAND = CRC_CONFIRM_INSTRUCTION;
    public static final byte[] UPGRADE_COMPLETE_ACK = CRC_CONFIRM_INSTRUCTION;
    public static final byte[] upgradeClose = CRC_CONFIRM_INSTRUCTION;
    public static final byte[] CRC_ERROR_RESPONSE = {(byte) 0x9B, 0x03, 0x00, 0x00, 0x04};
    public static final byte[] CRC_FAILURE_ACK = CRC_ERROR_RESPONSE;
    public static final byte[] CRC_UPGRADE_FAILURE = CRC_ERROR_RESPONSE;
    public static final byte[] CMD_UPDATE_DATA_FIRMWARE_WRONG = CRC_ERROR_RESPONSE;
    public static final byte[] UPGRADE_FAILED_RESPONSE = CRC_ERROR_RESPONSE;
    public static final byte[] UPGRADE_VERIFY_FAILED = CRC_ERROR_RESPONSE;
    public static final byte[] upgradeCrcError = CRC_ERROR_RESPONSE;
    public static final byte[] BBC_SUCCESS_RESPONSE = frame(0x9C, 0x01);
    /**
     * By the frame rule, payload 1 is success and 0 is failure for both the BBC and XOR replies.
     */
    public static final byte[] BBC_SUCCESS_ACK = BBC_SUCCESS_RESPONSE;
    public static final byte[] BBC_ERROR_RESPONSE = frame(0x9C, 0x00);
    public static final byte[] BBC_FAILURE_ACK = BBC_ERROR_RESPONSE;
    public static final byte[] XOR_UPGRADE_SUCCESS = frame(0x9D, 0x01);
    public static final byte[] XOR_UPGRADE_FAILURE = frame(0x9D, 0x00);

    // ---------------------------------------------------------------- shared state
    /**
     * Milliseconds between two heartbeat requests.
     */
    public static int heartbeatInterval = 3000;
    public static int detongState = 0;
    public static int connectionFlag = 0;
    public static int lastCoverStatus = -1;
    public static int lastPowerStatus = -1;
    public static int lastPaperStatus = -1;
    public static int lastRfidStatus = -1;
    public static int lastChargeStatus = -1;
    public static int coverStatus = -1;
    public static int powerLevel = -1;
    public static int paperStatus = -1;
    public static int rfidReadStatus = -1;
    public static int advancedStatusFlag = 0;
    /**
     * Set when the printer has reported an error during a job.
     */
    public static volatile boolean errorOccurred = false;

    /**
     * SDK error codes are the printer's code shifted left by 8.
     */
    public static class ErrorCode {

        /**
         * Codes 1 to 8 are conditions at the printer (cover, paper, battery...) that the user can
         * clear, so the job is paused and its queue kept.
         */
        public static boolean isPauseError(int errorCode) {
            // Example: printer code 3 becomes 768, and 768 >> 8 = 3. Any code from 256 to 2303
            // counts; negative codes shift to negative and never count.
            int code = errorCode >> 8;
            return code >= 1 && code <= 8;
        }

        /**
         * The communication failures (5632 to 5644): the link is gone, so no cancel can reach the
         * printer.
         */
        public static boolean isStopError(int errorCode) {
            // 5632 is 22 << 8, so this range is printer code 22 with a low byte of 0 to 12.
            return errorCode >= 5632 && errorCode <= 5644;
        }
    }
}
