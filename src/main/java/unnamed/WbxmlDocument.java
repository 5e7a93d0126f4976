/*
 * Turns WBXML bytes into a tree of Element objects and a tree back into bytes. load reads the
 * header and string table, then readElement, readAttributes and readValue walk the body
 * recursively, all advancing the shared cursor pos over data and resolving names in strings. Those
 * fields and root belong to the instance, so each load overwrites the previous document. encode is
 * static: write emits the body while offset fills a fresh string table, which is then placed ahead
 * of the body.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A WBXML 1.3 document, as the page server sends pages and the app sends requests. Tag and
 * attribute names travel as LITERALs from the string table, so no token table is needed; a tag or
 * attribute token of a code page is kept under the name "#" + its hex value. Values are inline
 * strings (STR_I), string table references (STR_T) or OPAQUE bytes.
 */
public class WbxmlDocument {

    /**
     * A tag byte keeps its id in the low six bits, with 0x80 meaning attributes follow and 0x40
     * meaning content follows; ids below LITERAL are global tokens, not tags.
     */
    private static final int SWITCH_PAGE = 0x00, END = 0x01, ENTITY = 0x02, STR_I = 0x03,
            LITERAL = 0x04, STR_T = 0x83, OPAQUE = 0xC3;

    /** One element: its attributes, OPAQUE attribute values, children and text content. */
    public static class Element {
        public final String name;
        public final Map<String, String> attributes = new LinkedHashMap<>();
        /**
         * OPAQUE values keyed by attribute name; the key "" holds the element's own OPAQUE
         * content.
         */
        public final Map<String, byte[]> data = new LinkedHashMap<>();
        public final List<Element> children = new ArrayList<>();
        /**
         * All string and entity pieces of the content joined in order, or null when none gave any
         * characters.
         */
        public String text;

        public Element(String name) {
            this.name = name;
        }

        public Element add(Element child) {
            children.add(child);
            return this;
        }

        public Element set(String attribute, String value) {
            attributes.put(attribute, value);
            return this;
        }
    }

    private byte[] data;
    private int pos;
    private byte[] strings;
    private Element root;

    /**
     * Decodes the document. A malformed document throws IllegalArgumentException.
     */
    public void load(byte[] data) {
        this.data = data;
        pos = 0;
        try {
            if ((data[pos++] & 0xFF) > 0x03) {
                throw new IllegalArgumentException("unknown WBXML version");
            }
            // A public id of 0 means a string-table index follows, which is read and ignored; any
            // other value is the id itself.
            if (readInt() == 0) {
                readInt(); // public id from the string table
            }
            readInt(); // charset: UTF-8 is assumed
            int length = readInt();
            strings = new byte[length];
            // A length past the end of data makes arraycopy throw, which the catch below turns
            // into IllegalArgumentException.
            System.arraycopy(data, pos, strings, 0, length);
            pos += length;
            root = readElement();
        } catch (IndexOutOfBoundsException | NegativeArraySizeException e) {
            throw new IllegalArgumentException("truncated WBXML document", e);
        }
    }

    public Element getRoot() {
        return root;
    }

    private Element readElement() {
        int token = next();
        while (token == SWITCH_PAGE) {
            // Skips the page index byte; pages are not tracked, so a tag token reads the same on
            // every page.
            pos++;
            token = next();
        }
        // For example 0xC4 gives id 0x04, a LITERAL with attributes and content, and 0x45 gives
        // "#5" with content only.
        int id = token & 0x3F;
        if (id < LITERAL) {
            throw new IllegalArgumentException("tag expected at " + (pos - 1));
        }
        Element element = new Element(id == LITERAL ? string(readInt()) : "#" + Integer.toHexString(id));
        if ((token & 0x80) != 0) {
            readAttributes(element);
        }
        if ((token & 0x40) != 0) {
            StringBuilder text = new StringBuilder();
            // Each branch consumes its token, so the loop stops only at the END that closes this
            // element.
            for (int t = peek(); t != END; t = peek()) {
                if (t == SWITCH_PAGE) {
                    pos += 2;
                } else if (t == STR_I || t == STR_T || t == ENTITY) {
                    text.append(readValue(element, null));
                } else if (t == OPAQUE) {
                    pos++;
                    // A later OPAQUE in the same content replaces an earlier one under the same
                    // key.
                    element.data.put("", readOpaque());
                } else {
                    element.children.add(readElement());
                }
            }
            pos++;
            if (text.length() > 0) {
                element.text = text.toString();
            }
        }
        return element;
    }

    private void readAttributes(Element element) {
        int token = next();
        while (token != END) {
            if (token == SWITCH_PAGE) {
                pos++;
                token = next();
                continue;
            }
            // Tokens from 0x80 up are values, so one here means a value with no attribute start
            // before it.
            if (token >= 0x80) {
                throw new IllegalArgumentException("attribute expected at " + (pos - 1));
            }
            String name = token == LITERAL ? string(readInt()) : "#" + Integer.toHexString(token);
            StringBuilder value = new StringBuilder();
            // The loop reads one token ahead; pos-- steps back so readValue sees it, and the token
            // left on exit is the next attribute start or END for the outer loop.
            for (token = next(); token == STR_I || token == STR_T || token == ENTITY || token == OPAQUE; token = next()) {
                pos--;
                value.append(readValue(element, name));
            }
            // Once any OPAQUE piece went into data under this name, the string pieces are dropped;
            // for example STR_I "a" then OPAQUE leaves the attribute only in data.
            if (!element.data.containsKey(name)) {
                element.attributes.put(name, value.toString());
            }
        }
    }

    private String readValue(Element element, String attribute) {
        int token = next();
        switch (token) {
            case STR_I:
                int start = pos;
                while (data[pos] != 0) {
                    pos++;
                }
                // The post-increment moves past the zero terminator, which is not part of the
                // string.
                return new String(data, start, pos++ - start, StandardCharsets.UTF_8);
            case STR_T:
                return string(readInt());
            case ENTITY:
                return new String(Character.toChars(readInt()));
            default:
                // Only OPAQUE reaches here, as callers pass only value tokens; its bytes go to
                // data and the empty result leaves the string value unchanged.
                element.data.put(attribute, readOpaque());
                return "";
        }
    }

    private byte[] readOpaque() {
        int length = readInt();
        byte[] bytes = new byte[length];
        System.arraycopy(data, pos, bytes, 0, length);
        pos += length;
        return bytes;
    }

    private String string(int offset) {
        int end = offset;
        // Scans to the zero terminator; an offset outside the table throws, which load reports as
        // a truncated document.
        while (strings[end] != 0) {
            end++;
        }
        return new String(strings, offset, end - offset, StandardCharsets.UTF_8);
    }

    private int next() {
        return data[pos++] & 0xFF;
    }

    private int peek() {
        return data[pos] & 0xFF;
    }

    /** Reads a multi-byte unsigned integer (mb_u_int32). */
    private int readInt() {
        int value = 0;
        int b;
        int count = 0;
        do {
            if (++count > 5) {
                throw new IllegalArgumentException("bad integer at " + pos);
            }
            b = next();
            // Seven bits per byte, most significant first, high bit set on all but the last; for
            // example 0x81 0x20 gives (1 << 7) | 0x20 = 160.
            value = (value << 7) | (b & 0x7F);
        } while ((b & 0x80) != 0);
        return value;
    }

    /**
     * Encodes an element tree: names as LITERALs into the string table, text as STR_I, the
     * element's data as OPAQUE attribute values and content.
     */
    public static byte[] encode(Element root) {
        ByteArrayOutputStream table = new ByteArrayOutputStream();
        Map<String, Integer> offsets = new LinkedHashMap<>();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // The body is written first because writing it fills the string table, whose size the
        // header needs.
        write(root, body, table, offsets);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Version 1.3, public id 0x01 (unknown) and charset 0x6A, the MIBenum of UTF-8.
        out.write(0x03);
        out.write(0x01);
        out.write(0x6A);
        writeInt(out, table.size());
        out.write(table.toByteArray(), 0, table.size());
        out.write(body.toByteArray(), 0, body.size());
        return out.toByteArray();
    }

    private static void write(Element e, ByteArrayOutputStream out, ByteArrayOutputStream table,
                              Map<String, Integer> offsets) {
        byte[] content = e.data.get("");
        // The "" entry is content, not an attribute: data holding only "" gives no attributes,
        // while "" plus "k" does.
        boolean hasAttributes = !e.attributes.isEmpty() || e.data.size() > (content != null ? 1 : 0);
        boolean hasContent = !e.children.isEmpty() || e.text != null || content != null;
        // For example attributes and content give 0x04 | 0x80 | 0x40 = 0xC4.
        out.write(LITERAL | (hasAttributes ? 0x80 : 0) | (hasContent ? 0x40 : 0));
        writeInt(out, offset(e.name, table, offsets));
        if (hasAttributes) {
            for (Map.Entry<String, String> a : e.attributes.entrySet()) {
                out.write(LITERAL);
                writeInt(out, offset(a.getKey(), table, offsets));
                writeString(out, a.getValue());
            }
            for (Map.Entry<String, byte[]> a : e.data.entrySet()) {
                if (!a.getKey().isEmpty()) {
                    out.write(LITERAL);
                    writeInt(out, offset(a.getKey(), table, offsets));
                    writeOpaque(out, a.getValue());
                }
            }
            out.write(END);
        }
        if (hasContent) {
            if (e.text != null) {
                writeString(out, e.text);
            }
            if (content != null) {
                writeOpaque(out, content);
            }
            for (Element child : e.children) {
                write(child, out, table, offsets);
            }
            out.write(END);
        }
    }

    private static int offset(String name, ByteArrayOutputStream table, Map<String, Integer> offsets) {
        Integer offset = offsets.get(name);
        if (offset == null) {
            // A new name gets the current table size as its offset, then its UTF-8 bytes and a
            // zero; a root named "document" gets offset 0 and takes nine bytes, so the next name
            // starts at 9.
            offset = table.size();
            offsets.put(name, offset);
            byte[] bytes = name.getBytes(StandardCharsets.UTF_8);
            table.write(bytes, 0, bytes.length);
            table.write(0);
        }
        return offset;
    }

    private static void writeString(ByteArrayOutputStream out, String value) {
        out.write(STR_I);
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        out.write(bytes, 0, bytes.length);
        out.write(0);
    }

    private static void writeOpaque(ByteArrayOutputStream out, byte[] bytes) {
        out.write(OPAQUE);
        writeInt(out, bytes.length);
        out.write(bytes, 0, bytes.length);
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        int shift = 28;
        // Finds the highest non-zero seven-bit group, starting from bit 28; zero leaves shift at 0
        // and writes the single byte 0x00.
        while (shift > 0 && (value >>> shift) == 0) {
            shift -= 7;
        }
        for (; shift > 0; shift -= 7) {
            // For example 300 writes 0x82 (continuation bit plus 2) and then 0x2C, since 2 * 128 +
            // 44 = 300.
            out.write(0x80 | ((value >>> shift) & 0x7F));
        }
        out.write(value & 0x7F);
    }
}
