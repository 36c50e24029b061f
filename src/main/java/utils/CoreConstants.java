package utils;

/**
 * Card commands and application identifiers of the Calypso card.
 *
 * Every record is 29 bytes (0x1D). A read is 94 B2 [record] [SFI << 3 | 4] 1D and an update is
 * 94 DC [record] [SFI << 3 | 4] followed by the length and the data, which the caller appends.
 * The files used are:
 * <ul>
 * <li>SFI 07 environment, 1 record (P2 3C)</li>
 * <li>SFI 08 events, 6 records, appended with 94E20040 (P2 44 for reads)</li>
 * <li>SFI 09 contracts, 8 records (P2 4C)</li>
 * <li>SFI 19 counters, 1 record of eight 24-bit counters (P2 CC for reads, C8 for 9432 / 9430)</li>
 * <li>SFI 1D special events, 4 records (P2 EC)</li>
 * <li>SFI 1E contract list, 1 record (P2 F4), the ISR driver header on a driver card</li>
 * </ul>
 * The same index reads and updates the same record: READ_CONTRACT[2] and UPDATE_CONTRACT[2] are
 * both contract record 3.
 */
public class CoreConstants {

    public static final class COMMANDS {

        /**
         * Select application by name. The caller appends the AID length byte and the AID.
         */
        public static final byte[] SELECT_APPLICATION = {(byte) 0x94, (byte) 0xA4, 0x04, 0x00};

        public static final byte[] READ_ENVIRONMENT = {(byte) 0x94, (byte) 0xB2, 0x01, 0x3C, 0x1D};

        /**
         * Event records 1 to 6 of SFI 08. Record 1 is the newest, since events are appended.
         */
        public static final byte[][] READ_EVENT = {
                {(byte) 0x94, (byte) 0xB2, 0x01, 0x44, 0x1D},
                {(byte) 0x94, (byte) 0xB2, 0x02, 0x44, 0x1D},
                {(byte) 0x94, (byte) 0xB2, 0x03, 0x44, 0x1D},
                {(byte) 0x94, (byte) 0xB2, 0x04, 0x44, 0x1D},
                {(byte) 0x94, (byte) 0xB2, 0x05, 0x44, 0x1D},
                {(byte) 0x94, (byte) 0xB2, 0x06, 0x44, 0x1D}};

        /**
         * Contract records 1 to 8 of SFI 09. Contract i uses counter i + 1 of the counters file.
         */
        public static final byte[][] READ_CONTRACT = {
                {(byte) 0x94, (byte) 0xB2, 0x01, 0x4C, 0x1D},
                {(byte) 0x94, (byte) 0xB2, 0x02, 0x4C, 0x1D},
                {(byte) 0x94, (byte) 0xB2, 0x03, 0x4C, 0x1D},
                {(byte) 0x94, (byte) 0xB2, 0x04, 0x4C, 0x1D},
                {(byte) 0x94, (byte) 0xB2, 0x05, 0x4C, 0x1D},
                {(byte) 0x94, (byte) 0xB2, 0x06, 0x4C, 0x1D},
                {(byte) 0x94, (byte) 0xB2, 0x07, 0x4C, 0x1D},
                {(byte) 0x94, (byte) 0xB2, 0x08, 0x4C, 0x1D}};

        /**
         * Special event records 1 to 4 of SFI 1D.
         */
        public static final byte[][] READ_SPECIAL_EVENTS = {
                {(byte) 0x94, (byte) 0xB2, 0x01, (byte) 0xEC, 0x1D},
                {(byte) 0x94, (byte) 0xB2, 0x02, (byte) 0xEC, 0x1D},
                {(byte) 0x94, (byte) 0xB2, 0x03, (byte) 0xEC, 0x1D},
                {(byte) 0x94, (byte) 0xB2, 0x04, (byte) 0xEC, 0x1D}};

        /**
         * The single record of SFI 19, eight 24-bit counters.
         */
        public static final byte[] READ_COUNTER = {(byte) 0x94, (byte) 0xB2, 0x01, (byte) 0xCC, 0x1D};

        public static final byte[] READ_CONTRACT_LIST = {(byte) 0x94, (byte) 0xB2, 0x01, (byte) 0xF4, 0x1D};

        /**
         * SAM digest close; the SAM answers its 4-byte half session certificate.
         */
        public static final byte[] DIGEST_CLOSE = {(byte) 0x94, (byte) 0x8E, 0x00, 0x00, 0x04};

        /**
         * Update headers of contract records 1 to 8 of SFI 09. The caller appends the length and
         * the data.
         */
        public static final String[] UPDATE_CONTRACT = {"94DC014C", "94DC024C", "94DC034C", "94DC044C",
                "94DC054C", "94DC064C", "94DC074C", "94DC084C"};

        /**
         * Update headers of special event records 1 to 4 of SFI 1D.
         */
        public static final String[] UPDATE_SPECIAL_EVENT = {"94DC01EC", "94DC02EC", "94DC03EC", "94DC04EC"};
    }

    public static final class Data {

        /**
         * Passenger application, 7 bytes. No "C7" appears in either AID, so the serial search in
         * ReaderManager.selectApplication cannot stop inside an echoed AID.
         */
        public static final byte[] PassengerAID = {(byte) 0xA0, 0x00, 0x00, 0x06, 0x40, 0x01, 0x01};

        /**
         * Employee (ISR driver) application, 7 bytes.
         */
        public static final byte[] EmployeeAID = {(byte) 0xA0, 0x00, 0x00, 0x06, 0x40, 0x01, 0x02};
    }
}
