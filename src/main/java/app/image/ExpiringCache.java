/*
 * Holds one shared value whose meaning depends on the constructor used. It is a list of text lines
 * for the line parser, a map from key to last-seen time for the bounded key cache, a URL, or
 * nothing. readLine splits a stream into lines ending in CR LF, and parseLine collects those lines
 * until a message's header block ends. For the key cache, code is the entry cap and ttl is the
 * maximum age, in the same unit callers use for now. For the parser, code holds the parser state
 * and ttl holds the pending body length.
 */
package app.image;

import checks.Checks;

import collect.FrozenList;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;

import media.ParsingException;

import messages.MessagePatterns;
import messages.MessageUtil;

public final class ExpiringCache {
    /**
     * Set once by the constructor. It chooses the toString format, and in the single-int
     * constructor it also chooses how value is set up.
     */
    public final int kind;
    public Object value;
    public int code;
    public long ttl;

    // Reads bytes up to and including the next CR LF
    public static byte[] readLine(byte first, DataInputStream in) throws IOException {
        // The caller supplies the first byte and the second byte is always read, so every result
        // is at least two bytes long. readByte throws when the stream ends before CR LF.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] c = new byte[2];
        c[0] = first;
        c[1] = in.readByte();
        out.write(c);
        // A two-byte window slides over the input until the last two bytes written are 13 and then
        // 10. The terminator stays in the returned array.
        while (c[0] != 13 || c[1] != 10) {
            c[0] = c[1];
            byte b = in.readByte();
            c[1] = b;
            out.write(b);
        }
        return out.toByteArray();
    }

    // Collects message lines; returns the whole message once its header block ends without a body
    public FrozenList parseLine(byte[] line) throws ParsingException {
        // Lines must still end in CR LF, exactly as readLine returns them. The terminator is
        // stripped before the patterns are matched.
        Checks.checkArgument(line.length >= 2 && line[line.length - 2] == 13 && line[line.length - 1] == 10);
        String textLine = new String(line, 0, line.length - 2, MessageUtil.CHARSET);
        ArrayList<String> list = (ArrayList) this.value;
        list.add(textLine);
        // The code field is the parser state. 1 waits for a start or status line, and 2 reads
        // header lines. 3 means a body is expected, and any further line then reaches the default
        // branch and throws.
        switch (this.code) {
            case 1:
                // Lines seen before a start line are still kept in the list, so they become part
                // of the returned message.
                if (MessagePatterns.START_LINE.matcher(textLine).matches() || MessagePatterns.STATUS_LINE.matcher(textLine).matches()) {
                    this.code = 2;
                }
                return null;
            case 2:
                long limit;
                try {
                    Matcher matcher = MessagePatterns.CONTENT_LENGTH.matcher(textLine);
                    if (matcher.find()) {
                        String str = matcher.group(1);
                        str.getClass();
                        limit = Long.parseLong(str);
                    } else {
                        limit = -1L;
                    }
                } catch (NumberFormatException e) {
                    throw ParsingException.forMalformedInput(textLine, e);
                }
                // Only a Content-Length match updates the pending body length. Other header lines
                // leave it unchanged.
                if (limit != -1L) {
                    this.ttl = limit;
                }
                if (textLine.isEmpty()) {
                    // An empty line ends the headers. Example: "Content-Length: 12" followed by a
                    // blank line moves the parser to state 3 and returns null. With a length of
                    // zero, the collected lines are returned instead and the state goes back to 1.
                    if (this.ttl > 0) {
                        this.code = 3;
                        return null;
                    }
                    // The snapshot is taken before clearing because the same list is reused for
                    // the next message.
                    FrozenList p = FrozenList.copyOf(list);
                    list.clear();
                    this.code = 1;
                    this.ttl = 0L;
                    return p;
                }
                return null;
            default:
                throw new IllegalStateException();
        }
    }

    /**
     * Null or blank keys are ignored. Expired entries are removed first, so the size check counts
     * only live keys. A key is stamped with now only if it is unseen or older than ttl, so a
     * repeat within ttl keeps its earlier time.
     */
    public synchronized void recordKey(long now, String key) {
        if (key != null) {
            key = key.trim();
            if (key.isEmpty()) {
                key = null;
            }
        }
        if (key == null) {
            return;
        }
        evictExpired(now);
        // The map is in access order, so this lookup also moves an existing key to the most recent
        // end.
        Long last = (Long) ((LinkedHashMap) this.value).get(key);
        if (last == null || now - last.longValue() > this.ttl) {
            ((LinkedHashMap) this.value).put(key, Long.valueOf(now));
            LinkedHashMap<String, Long> map = (LinkedHashMap) this.value;
            Iterator<Map.Entry<String, Long>> it = map.entrySet().iterator();
            // Entries are removed from the head, which holds the least recently accessed keys,
            // until the size is at most code. Example: with a cap of 200, adding a 201st key drops
            // one key.
            while (map.size() > this.code && it.hasNext()) {
                it.next();
                it.remove();
            }
        }
    }

    /**
     * Every entry is scanned. An entry exactly ttl old survives, and only older entries are
     * removed.
     */
    public void evictExpired(long now) {
        Iterator<Map.Entry<String, Long>> it = ((LinkedHashMap) this.value).entrySet().iterator();
        while (it.hasNext()) {
            if (now - it.next().getValue().longValue() > this.ttl) {
                it.remove();
            }
        }
    }

    @Override
    public String toString() {
        switch (this.kind) {
            case 1:
                return "ValueData{value='" + ((String) value) + "', code=" + code + ", expired=" + ttl + "}";
            default:
                return super.toString();
        }
    }

    public ExpiringCache(int code, long ttl) {
        this.kind = 0;
        this.code = code;
        this.ttl = ttl;
    }

    public ExpiringCache(int code, URL value, long ttl) {
        this.kind = 5;
        this.code = code;
        this.value = value;
        this.ttl = ttl;
    }

    /**
     * value stays null, and code and ttl stay 0.
     */
    public ExpiringCache(int kind, boolean flag) {
        this.kind = kind;
    }

    public ExpiringCache(int kind) {
        this.kind = kind;
        switch (kind) {
            case 4:
                // Math.max keeps the cap and age limit at least 1. Here they are 200 entries and
                // 600000 units of whatever time base callers pass as now.
                int maxEntries = Math.max(1, 200);
                this.code = maxEntries;
                this.ttl = Math.max(1L, 600000L);
                this.value = new LinkedHashMap(maxEntries, 0.75f, true);
                break;
            default:
                // Every kind other than 4 starts as the line parser, in state 1 with an empty line
                // list.
                this.value = new ArrayList<>();
                this.code = 1;
                break;
        }
    }
}
