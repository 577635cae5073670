/*
 * Parses DNS messages from a ByteBuffer into header fields, questions and answers. It builds the
 * three byte arrays the VPN needs: an NXDOMAIN reply, a fixed-address reply, and a copy of a query
 * aimed at another name. Builders echo the request id and questions into a 512-byte big-endian
 * buffer and return only the bytes written. Names are read with compression pointers followed, but
 * always written uncompressed as length-prefixed labels.
 */
package com.obtaza.browser.vpn;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * פענוח והרכבת חבילות DNS (RFC 1035).
 * תומך בקריאת שאלה ובהחזרת NXDOMAIN / תשובה עם כתובת קבועה.
 */
public class DnsPacket {

    /**
     * Id and flags are stored as unsigned 16-bit values; authority and additional records are not
     * kept.
     */
    public int id;
    public int flags;
    public List<Question> questions = new ArrayList<>();
    public List<Answer> answers = new ArrayList<>();

    public static class Question {
        public String name;
        public int type;
        public int clazz;
    }

    public static class Answer {
        public String name;
        public int type;
        public int clazz;
        public int ttl;
        public byte[] rdata;
    }

    /** DNS record types */
    public static final int TYPE_A = 1;
    public static final int TYPE_AAAA = 28;
    public static final int TYPE_CNAME = 5;

    /** Response codes */
    public static final int RCODE_OK = 0;
    public static final int RCODE_NXDOMAIN = 3;
    public static final int RCODE_REFUSED = 5;

    /**
     * בונה חבילת תשובת NXDOMAIN לחבילת שאלה.
     */
    public static byte[] buildNxDomain(DnsPacket request) {
        // A write past these 512 bytes throws BufferOverflowException.
        ByteBuffer bb = ByteBuffer.allocate(512).order(ByteOrder.BIG_ENDIAN);
        // Header
        bb.putShort((short) request.id);
        // Example: request flags 0x0100 (recursion desired) give 0x8000|0x0080|0x0100|3 = 0x8183;
        // without that bit the result is 0x8083.
        int flags = 0x8000 /* QR response */
                | 0x0080 /* RA recursion available */
                | (((request.flags >> 8) & 0x01) << 8) /* RD echo */
                | RCODE_NXDOMAIN;
        bb.putShort((short) flags);
        // The questions are echoed so the client can match the reply to its query.
        bb.putShort((short) request.questions.size()); // QDCOUNT
        bb.putShort((short) 0); // ANCOUNT
        bb.putShort((short) 0); // NSCOUNT
        bb.putShort((short) 0); // ARCOUNT

        // Questions (echo)
        for (Question q : request.questions) {
            writeName(bb, q.name);
            bb.putShort((short) q.type);
            bb.putShort((short) q.clazz);
        }

        byte[] out = new byte[bb.position()];
        bb.rewind();
        bb.get(out);
        return out;
    }

    /**
     * בונה תשובה שמחזירה כתובת קבועה לכל שאלה (sinkhole).
     * @param request חבילת בקשת ה-DNS
     * @param safeIp הכתובת שתוחזר בתשובה (4 בייטים ל-A)
     */
    public static byte[] buildSinkholeResponse(DnsPacket request, byte[] safeIp) {
        ByteBuffer bb = ByteBuffer.allocate(512).order(ByteOrder.BIG_ENDIAN);
        // Header
        bb.putShort((short) request.id);
        int flags = 0x8000 | 0x0080 | (((request.flags >> 8) & 0x01) << 8) | RCODE_OK;
        bb.putShort((short) flags);
        bb.putShort((short) request.questions.size()); // QDCOUNT
        // ANCOUNT equals QDCOUNT because one answer record is written below for each question.
        bb.putShort((short) request.questions.size()); // ANCOUNT
        bb.putShort((short) 0);
        bb.putShort((short) 0);

        // Questions
        for (Question q : request.questions) {
            writeName(bb, q.name);
            bb.putShort((short) q.type);
            bb.putShort((short) q.clazz);
        }

        // Answers
        for (Question q : request.questions) {
            // Each answer repeats the question's name, type and class uncompressed, with a fixed
            // 60-second TTL and RDLENGTH taken from safeIp's length.
            writeName(bb, q.name);
            bb.putShort((short) q.type);
            bb.putShort((short) q.clazz);
            bb.putInt(60); // TTL 60s
            bb.putShort((short) safeIp.length);
            bb.put(safeIp);
        }

        byte[] out = new byte[bb.position()];
        bb.rewind();
        bb.get(out);
        return out;
    }

    /** פענוח חבילת DNS */
    public static DnsPacket parse(ByteBuffer bb) {
        DnsPacket p = new DnsPacket();
        bb.order(ByteOrder.BIG_ENDIAN);
        // Compression pointers are offsets from the message start, so the current position is kept
        // as the base; the message may begin partway into the buffer.
        int base = bb.position();
        p.id = bb.getShort() & 0xFFFF;
        p.flags = bb.getShort() & 0xFFFF;
        int qd = bb.getShort() & 0xFFFF;
        int an = bb.getShort() & 0xFFFF;
        bb.getShort(); // ns
        bb.getShort(); // ar

        // Questions are read without a remaining-bytes check, so a truncated question section
        // throws BufferUnderflowException to the caller.
        for (int i = 0; i < qd; i++) {
            Question q = new Question();
            q.name = readName(bb, base);
            q.type = bb.getShort() & 0xFFFF;
            q.clazz = bb.getShort() & 0xFFFF;
            p.questions.add(q);
        }
        for (int i = 0; i < an; i++) {
            // Answers stop early once the buffer is exhausted, leaving fewer than the header
            // count.
            if (!bb.hasRemaining()) break;
            Answer a = new Answer();
            a.name = readName(bb, base);
            a.type = bb.getShort() & 0xFFFF;
            a.clazz = bb.getShort() & 0xFFFF;
            a.ttl = bb.getInt();
            int len = bb.getShort() & 0xFFFF;
            a.rdata = new byte[len];
            bb.get(a.rdata);
            p.answers.add(a);
        }
        return p;
    }

    /** קריאת שם בפורמט DNS (כולל pointers). */
    private static String readName(ByteBuffer bb, int baseOffset) {
        StringBuilder sb = new StringBuilder();
        // The iteration cap and the jump limit bound the work on pointer loops, such as a pointer
        // that refers to itself.
        int maxIterations = 256;
        int jumps = 0;
        int saved = -1;
        while (maxIterations-- > 0 && bb.hasRemaining()) {
            int len = bb.get() & 0xFF;
            if (len == 0) break;
            // A length byte with both top bits set is a pointer: 0xC0 0x0C gives offset 12, the
            // first name right after the 12-byte header.
            if ((len & 0xC0) == 0xC0) {
                int offset = ((len & 0x3F) << 8) | (bb.get() & 0xFF);
                // Only the first jump records the return position, the byte after that pointer,
                // where the next field starts.
                if (saved < 0) saved = bb.position();
                bb.position(baseOffset + offset);
                if (++jumps > 10) break;
            } else {
                if (sb.length() > 0) sb.append('.');
                byte[] label = new byte[len];
                bb.get(label);
                sb.append(new String(label));
            }
        }
        if (saved >= 0) bb.position(saved);
        return sb.toString();
    }

    /** מחזיר בקשת DNS חדשה עבור דומיין אחר (לדוגמה: SafeSearch). */
    public static byte[] rewriteQuery(DnsPacket original, String newDomain) {
        ByteBuffer bb = ByteBuffer.allocate(512).order(ByteOrder.BIG_ENDIAN);
        bb.putShort((short) original.id);
        // The flags are copied unchanged, and the answer, authority and additional counts are
        // zeroed, so those sections are dropped.
        bb.putShort((short) original.flags);
        bb.putShort((short) original.questions.size());
        bb.putShort((short) 0);
        bb.putShort((short) 0);
        bb.putShort((short) 0);
        for (Question q : original.questions) {
            // Each question gets the new name while keeping its own type and class.
            writeName(bb, newDomain);
            bb.putShort((short) q.type);
            bb.putShort((short) q.clazz);
        }
        byte[] out = new byte[bb.position()];
        bb.rewind();
        bb.get(out);
        return out;
    }

    private static void writeName(ByteBuffer bb, String name) {
        // A null or empty name is written as the root name, a single zero byte.
        if (name == null || name.isEmpty()) {
            bb.put((byte) 0);
            return;
        }
        // Each dot-separated label becomes a length byte followed by its bytes, ended by a zero
        // byte; e.g. a.com becomes 1 'a' 3 'com' 0.
        String[] labels = name.split("\\.");
        for (String l : labels) {
            byte[] b = l.getBytes();
            bb.put((byte) b.length);
            bb.put(b);
        }
        bb.put((byte) 0);
    }
}
