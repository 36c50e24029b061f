/*
 * STAND-IN (test double, not part of the product): a virtual Calypso card or a virtual SAM for the
 * vsmartcard vpcd reader driver of pcscd, so that javax.smartcardio sees a card reader with a card
 * and a SAM reader with a SAM on a machine without card hardware. See stubs/start-readers.sh.
 *
 * Run with the Java 17 source launcher, no dependencies:
 *   java stubs/vcard/VirtualCard.java card DATA.json [--state STATE.json] [--port 35963] [--host 127.0.0.1]
 *   java stubs/vcard/VirtualCard.java sam [--serial 1A2B3C4D] [--port 35964] [--host 127.0.0.1]
 *
 * The program connects to vpcd (TCP; every message is a 2-byte big-endian length and then the
 * bytes; a 1-byte message is a control: 0 power off, 1 power on, 2 reset, 4 send the ATR; anything
 * longer is an APDU that gets a response). Connecting presents the card, ending the program
 * (or losing the connection) removes it.
 *
 * Card data file (JSON):
 *   {"serial": "<hex>", "atr": "<hex, optional>", "invalidated": ["<AID hex>", ...] (optional),
 *    "applications": {"<AID hex>": {"<SFI, 2 hex>": ["<record 1 hex>", "<record 2 hex>", ...], ...}}}
 * The card answers select application by AID (FCI with the serial after tag C7; status 6283 once the
 * application was invalidated), read record (B2), update record (DC), append record (E2, record 1
 * is the newest, the file keeps its length), increase (32) and decrease (30) of the 3-byte counters
 * of a record (P1 counter number, P2 SFI << 3), open secure session (8A, answering KVC, a 4-byte
 * challenge and the asked record), close secure session (8E, answering a 4-byte signature) and
 * invalidate (04, of the selected application). Changes made inside a session are kept only when the
 * session closes; a new open, a reset or a power off drops them. Nothing is checked cryptographically.
 * Writes stay in memory while the program runs; with --state they are also saved to that file after
 * every change, and a later start with the same --state file loads it instead of the data file.
 *
 * The SAM answers unlock (20), select diversifier (14), get challenge (84, random bytes), digest init
 * (8A), digest update (8C), digest close (8E, a 4-byte certificate) and digest authenticate (82) with
 * success, doing no cryptography. Its ATR carries the serial the way a Calypso SAM does:
 * 3B 3F 96 00 80 5A <6 bytes> <4-byte serial> 82 90 00.
 */

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class VirtualCard {

    static final HexFormat HEX = HexFormat.of().withUpperCase();
    static final SecureRandom RANDOM = new SecureRandom();

    static final byte[] OK = {(byte) 0x90, 0x00};
    static final byte[] WRONG_LENGTH = {0x67, 0x00};
    static final byte[] NOT_ALLOWED = {0x69, (byte) 0x85};
    static final byte[] FILE_NOT_FOUND = {0x6A, (byte) 0x82};
    static final byte[] RECORD_NOT_FOUND = {0x6A, (byte) 0x83};
    static final byte[] COUNTER_LIMIT = {0x64, 0x00};
    static final byte[] UNKNOWN_INS = {0x6D, 0x00};

    interface Chip {
        byte[] atr();

        byte[] apdu(byte[] command);

        /** Power off or reset. */
        void reset();
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1 || !(args[0].equals("card") && args.length >= 2 || args[0].equals("sam"))) {
            System.err.println("usage: VirtualCard card DATA.json [--state STATE.json] [--port N] [--host H]\n"
                    + "       VirtualCard sam [--serial HEX] [--port N] [--host H]");
            System.exit(2);
        }
        boolean isCard = args[0].equals("card");
        String host = "127.0.0.1";
        int port = isCard ? 35963 : 35964;
        String state = null;
        String serial = "1A2B3C4D";
        for (int i = isCard ? 2 : 1; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--port": port = Integer.parseInt(args[i + 1]); break;
                case "--host": host = args[i + 1]; break;
                case "--state": state = args[i + 1]; break;
                case "--serial": serial = args[i + 1]; break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        Chip chip;
        if (isCard) {
            Path data = Path.of(args[1]);
            Path statePath = state == null ? null : Path.of(state);
            Path load = statePath != null && Files.exists(statePath) ? statePath : data;
            chip = new CalypsoCard(Json.parse(Files.readString(load, StandardCharsets.UTF_8)), statePath);
        } else {
            chip = new Sam(HEX.parseHex(serial));
        }
        run(chip, host, port);
    }

    static void run(Chip chip, String host, int port) throws IOException, InterruptedException {
        Socket socket = null;
        // pcscd may still be starting: retry for a while.
        for (int attempt = 0; socket == null; attempt++) {
            try {
                socket = new Socket(host, port);
            } catch (ConnectException e) {
                if (attempt >= 100) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
        socket.setTcpNoDelay(true);
        System.out.println("connected to vpcd " + host + ":" + port);
        System.out.flush();
        DataInputStream in = new DataInputStream(socket.getInputStream());
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        try {
            while (true) {
                int length = in.readUnsignedShort();
                byte[] message = new byte[length];
                in.readFully(message);
                if (length == 1) {
                    switch (message[0]) {
                        case 0: // power off
                        case 2: // reset
                            chip.reset();
                            break;
                        case 4:
                            send(out, chip.atr());
                            break;
                        default: // 1 power on
                            break;
                    }
                } else {
                    send(out, chip.apdu(message));
                }
            }
        } catch (EOFException e) {
            System.out.println("vpcd closed the connection");
        } finally {
            socket.close();
        }
    }

    static void send(DataOutputStream out, byte[] bytes) throws IOException {
        out.writeShort(bytes.length);
        out.write(bytes);
        out.flush();
    }

    static byte[] concat(byte[]... parts) {
        int length = 0;
        for (byte[] part : parts) {
            length += part.length;
        }
        byte[] result = new byte[length];
        int offset = 0;
        for (byte[] part : parts) {
            System.arraycopy(part, 0, result, offset, part.length);
            offset += part.length;
        }
        return result;
    }

    static byte[] random(int length) {
        byte[] bytes = new byte[length];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    /** The command data: Lc bytes after the 5-byte header, or none. */
    static byte[] commandData(byte[] command) {
        if (command.length <= 5) {
            return new byte[0];
        }
        int lc = command[4] & 0xFF;
        byte[] data = new byte[Math.min(lc, command.length - 5)];
        System.arraycopy(command, 5, data, 0, data.length);
        return data;
    }

    /** A Calypso card: applications by AID, each a map of SFI to its list of records. */
    static class CalypsoCard implements Chip {
        final String serial;
        final byte[] atr;
        Map<String, Map<Integer, List<byte[]>>> applications = new LinkedHashMap<>();
        /** The applications as they were when the open session started; null outside a session. */
        Map<String, Map<Integer, List<byte[]>>> beforeSession;
        String selected;
        /** The AIDs of the invalidated applications, and that set when the open session started. */
        List<String> invalidated = new ArrayList<>();
        List<String> invalidatedBeforeSession;
        final Path statePath;

        @SuppressWarnings("unchecked")
        CalypsoCard(Map<String, Object> json, Path statePath) {
            this.statePath = statePath;
            this.serial = ((String) json.get("serial")).toUpperCase();
            // Contactless PC/SC ATR: 3B 88 80 01, 8 historical bytes, TCK.
            String atrHex = (String) json.getOrDefault("atr", "3B8880010000000000718100F9");
            this.atr = HEX.parseHex(atrHex);
            Map<String, Object> apps = (Map<String, Object>) json.get("applications");
            for (Map.Entry<String, Object> app : apps.entrySet()) {
                Map<Integer, List<byte[]>> files = new LinkedHashMap<>();
                for (Map.Entry<String, Object> file : ((Map<String, Object>) app.getValue()).entrySet()) {
                    List<byte[]> records = new ArrayList<>();
                    for (Object record : (List<Object>) file.getValue()) {
                        records.add(HEX.parseHex((String) record));
                    }
                    files.put(Integer.parseInt(file.getKey(), 16), records);
                }
                applications.put(app.getKey().toUpperCase(), files);
            }
            for (Object aid : (List<Object>) json.getOrDefault("invalidated", List.of())) {
                invalidated.add(((String) aid).toUpperCase());
            }
            // The card starts in its first application until another is selected.
            selected = applications.keySet().iterator().next();
        }

        @Override
        public byte[] atr() {
            return atr;
        }

        @Override
        public void reset() {
            abortSession();
        }

        void abortSession() {
            if (beforeSession != null) {
                applications = beforeSession;
                invalidated = invalidatedBeforeSession;
                beforeSession = null;
            }
        }

        static Map<String, Map<Integer, List<byte[]>>> copy(Map<String, Map<Integer, List<byte[]>>> apps) {
            Map<String, Map<Integer, List<byte[]>>> result = new LinkedHashMap<>();
            for (Map.Entry<String, Map<Integer, List<byte[]>>> app : apps.entrySet()) {
                Map<Integer, List<byte[]>> files = new LinkedHashMap<>();
                for (Map.Entry<Integer, List<byte[]>> file : app.getValue().entrySet()) {
                    List<byte[]> records = new ArrayList<>();
                    for (byte[] record : file.getValue()) {
                        records.add(record.clone());
                    }
                    files.put(file.getKey(), records);
                }
                result.put(app.getKey(), files);
            }
            return result;
        }

        /** Called after each change: outside a session it is kept at once, inside at the close. */
        void changed() throws IOException {
            if (beforeSession == null) {
                save();
            }
        }

        void save() throws IOException {
            if (statePath == null) {
                return;
            }
            StringBuilder sb = new StringBuilder();
            sb.append("{\n  \"serial\": \"").append(serial).append("\",\n  \"atr\": \"").append(HEX.formatHex(atr))
                    .append("\",\n  \"invalidated\": [");
            String aidSeparator = "";
            for (String aid : invalidated) {
                sb.append(aidSeparator).append('"').append(aid).append('"');
                aidSeparator = ", ";
            }
            sb.append("],\n  \"applications\": {");
            String appSeparator = "\n";
            for (Map.Entry<String, Map<Integer, List<byte[]>>> app : applications.entrySet()) {
                sb.append(appSeparator).append("    \"").append(app.getKey()).append("\": {");
                String fileSeparator = "\n";
                for (Map.Entry<Integer, List<byte[]>> file : app.getValue().entrySet()) {
                    sb.append(fileSeparator).append("      \"").append(String.format("%02X", file.getKey())).append("\": [");
                    String recordSeparator = "\n";
                    for (byte[] record : file.getValue()) {
                        sb.append(recordSeparator).append("        \"").append(HEX.formatHex(record)).append('"');
                        recordSeparator = ",\n";
                    }
                    sb.append("\n      ]");
                    fileSeparator = ",\n";
                }
                sb.append("\n    }");
                appSeparator = ",\n";
            }
            sb.append("\n  }\n}\n");
            Path tmp = statePath.resolveSibling(statePath.getFileName() + ".tmp");
            Files.writeString(tmp, sb.toString(), StandardCharsets.UTF_8);
            Files.move(tmp, statePath, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }

        /** The record list of the file named by the SFI in P2, or null. */
        List<byte[]> file(int p2) {
            return applications.get(selected).get((p2 & 0xFF) >> 3);
        }

        @Override
        public byte[] apdu(byte[] command) {
            if (command.length < 4) {
                return WRONG_LENGTH;
            }
            int ins = command[1] & 0xFF;
            int p1 = command[2] & 0xFF;
            int p2 = command[3] & 0xFF;
            byte[] data = commandData(command);
            try {
                switch (ins) {
                    case 0xA4: return select(data);
                    case 0xB2: return readRecord(p1, p2);
                    case 0xDC: return updateRecord(p1, p2, data);
                    case 0xE2: return appendRecord(p2, data);
                    case 0x32: return changeCounter(p1, p2, data, 1);
                    case 0x30: return changeCounter(p1, p2, data, -1);
                    case 0x8A: return openSession(p1, p2);
                    case 0x8E: return closeSession();
                    case 0x04: return invalidate();
                    default: return UNKNOWN_INS;
                }
            } catch (IOException e) {
                System.err.println("saving " + statePath + " failed: " + e);
                return new byte[]{0x65, (byte) 0x81};
            }
        }

        byte[] select(byte[] aid) {
            String name = HEX.formatHex(aid);
            if (!applications.containsKey(name)) {
                return FILE_NOT_FOUND;
            }
            abortSession();
            selected = name;
            // FCI: 6F { 84 AID, A5 { BF0C { C7 serial } } }
            byte[] serialBytes = HEX.parseHex(serial);
            byte[] c7 = concat(new byte[]{(byte) 0xC7, (byte) serialBytes.length}, serialBytes);
            byte[] bf0c = concat(new byte[]{(byte) 0xBF, 0x0C, (byte) c7.length}, c7);
            byte[] a5 = concat(new byte[]{(byte) 0xA5, (byte) bf0c.length}, bf0c);
            byte[] inner = concat(new byte[]{(byte) 0x84, (byte) aid.length}, aid, a5);
            byte[] status = invalidated.contains(name) ? new byte[]{0x62, (byte) 0x83} : OK;
            return concat(new byte[]{0x6F, (byte) inner.length}, inner, status);
        }

        byte[] invalidate() throws IOException {
            if (!invalidated.contains(selected)) {
                invalidated.add(selected);
            }
            changed();
            return OK;
        }

        byte[] readRecord(int number, int p2) {
            List<byte[]> records = file(p2);
            if (records == null) {
                return FILE_NOT_FOUND;
            }
            if (number < 1 || number > records.size()) {
                return RECORD_NOT_FOUND;
            }
            return concat(records.get(number - 1), OK);
        }

        byte[] updateRecord(int number, int p2, byte[] data) throws IOException {
            List<byte[]> records = file(p2);
            if (records == null) {
                return FILE_NOT_FOUND;
            }
            if (number < 1 || number > records.size()) {
                return RECORD_NOT_FOUND;
            }
            records.set(number - 1, data);
            changed();
            return OK;
        }

        byte[] appendRecord(int p2, byte[] data) throws IOException {
            List<byte[]> records = file(p2);
            if (records == null) {
                return FILE_NOT_FOUND;
            }
            // A cyclic file: the new record becomes record 1 and the oldest one drops out.
            records.add(0, data);
            records.remove(records.size() - 1);
            changed();
            return OK;
        }

        byte[] changeCounter(int number, int p2, byte[] data, int sign) throws IOException {
            List<byte[]> records = file(p2);
            if (records == null || records.isEmpty()) {
                return FILE_NOT_FOUND;
            }
            if (data.length != 3) {
                return WRONG_LENGTH;
            }
            byte[] record = records.get(0);
            int offset = (number - 1) * 3;
            if (number < 1 || offset + 3 > record.length) {
                return RECORD_NOT_FOUND;
            }
            int value = ((record[offset] & 0xFF) << 16) | ((record[offset + 1] & 0xFF) << 8) | (record[offset + 2] & 0xFF);
            int amount = ((data[0] & 0xFF) << 16) | ((data[1] & 0xFF) << 8) | (data[2] & 0xFF);
            int result = value + sign * amount;
            if (result < 0 || result > 0xFFFFFF) {
                return COUNTER_LIMIT;
            }
            byte[] newValue = {(byte) (result >> 16), (byte) (result >> 8), (byte) result};
            System.arraycopy(newValue, 0, record, offset, 3);
            changed();
            return concat(newValue, OK);
        }

        byte[] openSession(int p1, int p2) {
            abortSession();
            // P1 = 0x80 + record number * 8 + key index, P2 = SFI << 3.
            int recordNumber = (p1 >> 3) & 0x0F;
            int keyIndex = p1 & 0x07;
            byte[] record = new byte[0];
            if (recordNumber > 0) {
                List<byte[]> records = file(p2);
                if (records == null) {
                    return FILE_NOT_FOUND;
                }
                if (recordNumber > records.size()) {
                    return RECORD_NOT_FOUND;
                }
                record = records.get(recordNumber - 1).clone();
            }
            beforeSession = copy(applications);
            invalidatedBeforeSession = new ArrayList<>(invalidated);
            // KVC (one per key), the card challenge, then the record data.
            return concat(new byte[]{(byte) (0x20 + keyIndex)}, random(4), record, OK);
        }

        byte[] closeSession() throws IOException {
            if (beforeSession == null) {
                return NOT_ALLOWED;
            }
            beforeSession = null;
            save();
            return concat(random(4), OK);
        }
    }

    /** A SAM that accepts every session step without checking anything. */
    static class Sam implements Chip {
        final byte[] atr;

        Sam(byte[] serial) {
            // 3B 3F 96 00, historical bytes 80 5A, platform and application bytes, serial, 82 90 00.
            atr = concat(HEX.parseHex("3B3F9600805A0A0103200311"), serial, HEX.parseHex("829000"));
        }

        @Override
        public byte[] atr() {
            return atr;
        }

        @Override
        public void reset() {
        }

        @Override
        public byte[] apdu(byte[] command) {
            if (command.length < 4) {
                return WRONG_LENGTH;
            }
            switch (command[1] & 0xFF) {
                case 0x20: // unlock
                case 0x14: // select diversifier
                case 0x8A: // digest init
                case 0x8C: // digest update
                case 0x82: // digest authenticate
                    return OK;
                case 0x84: { // get challenge
                    int length = command.length > 4 ? command[4] & 0xFF : 4;
                    return concat(random(length == 0 ? 4 : length), OK);
                }
                case 0x8E: // digest close: the half session certificate
                    return concat(random(4), OK);
                default:
                    return UNKNOWN_INS;
            }
        }
    }

    /** Just enough JSON for the data files: objects, arrays, strings, numbers, true/false/null. */
    static class Json {
        final String s;
        int i;

        Json(String s) {
            this.s = s;
        }

        @SuppressWarnings("unchecked")
        static Map<String, Object> parse(String text) {
            Json json = new Json(text);
            Object value = json.value();
            json.space();
            if (json.i != text.length()) {
                throw json.error("trailing text");
            }
            return (Map<String, Object>) value;
        }

        IllegalArgumentException error(String what) {
            return new IllegalArgumentException("JSON: " + what + " at " + i);
        }

        void space() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
        }

        void expect(char c) {
            space();
            if (i >= s.length() || s.charAt(i) != c) {
                throw error("expected '" + c + "'");
            }
            i++;
        }

        Object value() {
            space();
            if (i >= s.length()) {
                throw error("unexpected end");
            }
            char c = s.charAt(i);
            if (c == '{') {
                i++;
                Map<String, Object> map = new LinkedHashMap<>();
                space();
                if (s.charAt(i) == '}') {
                    i++;
                    return map;
                }
                do {
                    space();
                    String key = string();
                    expect(':');
                    map.put(key, value());
                    space();
                } while (s.charAt(i++) == ',');
                if (s.charAt(i - 1) != '}') {
                    throw error("expected '}'");
                }
                return map;
            }
            if (c == '[') {
                i++;
                List<Object> list = new ArrayList<>();
                space();
                if (s.charAt(i) == ']') {
                    i++;
                    return list;
                }
                do {
                    list.add(value());
                    space();
                } while (s.charAt(i++) == ',');
                if (s.charAt(i - 1) != ']') {
                    throw error("expected ']'");
                }
                return list;
            }
            if (c == '"') {
                return string();
            }
            int start = i;
            while (i < s.length() && "{}[],: \t\r\n".indexOf(s.charAt(i)) < 0) {
                i++;
            }
            String word = s.substring(start, i);
            switch (word) {
                case "true": return Boolean.TRUE;
                case "false": return Boolean.FALSE;
                case "null": return null;
                default:
                    try {
                        return Double.parseDouble(word);
                    } catch (NumberFormatException e) {
                        throw error("bad value '" + word + "'");
                    }
            }
        }

        String string() {
            if (s.charAt(i) != '"') {
                throw error("expected a string");
            }
            i++;
            StringBuilder sb = new StringBuilder();
            while (s.charAt(i) != '"') {
                char c = s.charAt(i++);
                if (c == '\\') {
                    char e = s.charAt(i++);
                    switch (e) {
                        case 'n': sb.append('\n'); break;
                        case 't': sb.append('\t'); break;
                        case 'r': sb.append('\r'); break;
                        case 'b': sb.append('\b'); break;
                        case 'f': sb.append('\f'); break;
                        case 'u': sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                        default: sb.append(e);
                    }
                } else {
                    sb.append(c);
                }
            }
            i++;
            return sb.toString();
        }
    }
}
