// Stand-in (stubs/): part of the broker's relay server stand-in; the class comment says what it does.
package relay;

import com.quarira.transkey.TransKeyCipher;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the broker's relay server that XSession talks to, and for the two HTTP endpoints the
 * app names (PopUpService's notice, StockCodeMng.stockCodeConvertURL). Speaks XSession's protocol on
 * 127.0.0.1: frames, the XPacket header, the key exchange (9000), the login TRs (4150, 4125, 9100)
 * and the account check; Broker keeps the accounts, orders and searches. Run alone:
 * {@code java relay.RelayServer [port]} (default 20100).
 */
public class RelayServer {
    static final Charset MBCS = Charset.forName("EUC-KR");
    static final int HEADER = 668;
    /** resultCode of a refused request; 8886 is a failed signature. */
    static final int FAIL = 1, BAD_SIGN = 8886;
    private static final byte[] MAGIC = "KSX1".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] KEYPAD_KEY = "KEYPAD_SECUREKEY".getBytes();
    private static final SecureRandom RANDOM = new SecureRandom();

    private final ServerSocket server;
    private final HttpServer http;
    private final Broker broker;
    /** Keys and login state per user id + phone, not per socket: the client keeps its key across reconnects. */
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Thread acceptor;

    static class Session {
        SecretKeySpec in, out;
        String user;        // set by 4150
        boolean trading;    // set by 4125, cleared by 9100

        /** IV 12 || AES/GCM ciphertext with a 128-bit tag. */
        byte[] open(byte[] b) throws GeneralSecurityException {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.DECRYPT_MODE, in, new GCMParameterSpec(128, b, 0, 12));
            return c.doFinal(b, 12, b.length - 12);
        }

        byte[] seal(byte[] b) throws IOException {
            try {
                byte[] iv = new byte[12];
                RANDOM.nextBytes(iv);
                Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
                c.init(Cipher.ENCRYPT_MODE, out, new GCMParameterSpec(128, iv));
                return new Out().raw(iv).raw(c.doFinal(b)).bytes();
            } catch (GeneralSecurityException e) {
                throw new IOException(e);
            }
        }
    }

    /** An error answer: the message goes back EUC-KR under the code. */
    static class Refusal extends Exception {
        final int code;
        Refusal(String msg) { this(FAIL, msg); }
        Refusal(int code, String msg) { super(msg); this.code = code; }
    }

    private RelayServer(int port) throws IOException {
        try (InputStream in = RelayServer.class.getClassLoader().getResourceAsStream("relay/relay-data.txt")) {
            if (in == null)
                throw new IOException("relay/relay-data.txt not on the class path");
            broker = new Broker(in);
        }
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        server = new ServerSocket(port, 50, lo);
        http = HttpServer.create(new InetSocketAddress(lo, 0), 0);
        http.createContext("/mobilestock/NotifiCation/NoticeNH.aspx", x -> reply(x, "application/json",
                "{\"url\":\"" + httpBase() + "notice.html\",\"show\":\"1\"}"));
        http.createContext("/notice.html", x -> reply(x, "text/html",
                "<html><body><h3>공지사항</h3><p>모의 중계서버(127.0.0.1)의 공지입니다.</p></body></html>"));
        http.createContext("/stockcodes", x -> reply(x, "text/plain", broker.stockCodeList()));
        http.start();
        acceptor = new Thread(this::accept, "relay-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Listens on 127.0.0.1:port (0 = a free port) for trade frames and on a free port for HTTP. */
    public static RelayServer start(int port) throws IOException {
        return new RelayServer(port);
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public String httpBase() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public static void main(String[] args) throws Exception {
        RelayServer r = start(args.length > 0 ? Integer.parseInt(args[0]) : 20100);
        System.out.println("relay stand-in: trade frames on 127.0.0.1:" + r.getPort() + ", HTTP on " + r.httpBase());
        r.acceptor.join();
    }

    private static void reply(HttpExchange x, String type, String text) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        x.sendResponseHeaders(200, b.length);
        try (OutputStream o = x.getResponseBody()) {
            o.write(b);
        }
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                Thread t = new Thread(() -> serve(s), "relay-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Frames: int32 LE type, int32 LE length, payload. Trade frames (102) are answered in order; others are ignored. */
    private void serve(Socket s) {
        try (Socket sock = s) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(sock.getInputStream()));
            OutputStream out = sock.getOutputStream();
            while (true) {
                int type = Integer.reverseBytes(in.readInt());
                byte[] payload = new byte[Integer.reverseBytes(in.readInt())];
                in.readFully(payload);
                if (type == 102)
                    handle(payload, out);
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    /** payload = int32 LE company code + XPacket (header of 668, or 796 with a 256-byte signature, + body). */
    private void handle(byte[] payload, OutputStream out) throws IOException {
        ByteBuffer p = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
        int company = p.getInt();
        byte[] pk = Arrays.copyOfRange(payload, 4, payload.length);
        In head = new In(pk);
        // The length field says body + 668 whatever the signature width: the frame gives the real size.
        int headerSize = HEADER + pk.length - (int) head.num(5);
        int tr = (int) head.num(4);
        head.str(3);
        String phone = head.str(16).trim(), id = head.str(20).trim();
        String key = id + "|" + phone;
        Session s = sessions.get(key);
        byte[] body = Arrays.copyOfRange(pk, Math.min(headerSize, pk.length), pk.length);
        int code = 0;
        byte[] answer;
        List<byte[]> pushes = new ArrayList<>();
        try {
            if (tr != 9000 && s == null)
                throw new Refusal("세션키가 없습니다. 다시 로그인해 주십시오.");
            if (pk[129] == 'Y')
                body = s.open(body);
            answer = answer(tr, key, s, new In(body), pushes);
        } catch (Refusal r) {
            code = r.code;
            answer = r.getMessage().getBytes(MBCS);
        } catch (Exception e) {
            code = FAIL;
            answer = ("요청 전문을 처리하지 못하였습니다.(" + e + ")").getBytes(MBCS);
        }
        s = sessions.get(key);   // 9000 has just made it
        // 9000's answer goes plain; the others are sealed with the session key when there is one.
        boolean seal = tr != 9000 && s != null && s.out != null;
        send(out, company, pk, tr, code, answer, seal ? s : null, true);
        for (byte[] push : pushes)
            send(out, company, pk, 6101, 0, push, s, false);
    }

    /** A response: the request's header fields up to arg2 (echoed), the 668-byte layout, the body. */
    private static void send(OutputStream out, int company, byte[] req, int tr, int code, byte[] body,
                             Session seal, boolean echoArgs) throws IOException {
        byte[] b = seal != null ? seal.seal(body) : body;
        byte[] h = new byte[HEADER];
        Arrays.fill(h, (byte) ' ');
        System.arraycopy(req, 0, h, 0, Math.min(172, req.length));
        put(h, 0, String.format("%05d%04d", HEADER + b.length, tr));
        h[129] = (byte) (seal != null ? 'Y' : 'N');
        put(h, 130, String.format("%04d", code));
        if (!echoArgs)
            put(h, 156, String.format("%08d%08d", 0, 0));
        ByteBuffer f = ByteBuffer.allocate(12 + HEADER + b.length).order(ByteOrder.LITTLE_ENDIAN);
        f.putInt(102).putInt(4 + HEADER + b.length).putInt(company).put(h).put(b);
        synchronized (out) {
            out.write(f.array());
            out.flush();
        }
    }

    private static void put(byte[] h, int at, String s) {
        byte[] b = s.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(b, 0, h, at, b.length);
    }

    /** The body of a successful answer; a refusal is thrown. */
    private byte[] answer(int tr, String key, Session s, In in, List<byte[]> pushes) throws Exception {
        switch (tr) {
            case 9000:
                return keyExchange(key, in.rest());
            case 4150: {
                Broker.User u = checkUser(in.str(12).trim(), in.str(256));
                s.user = u.id;
                List<Broker.Account> accs = broker.accountsOf(u.id);
                Out o = new Out().txt(u.name, 80).dig(accs.size(), 2);
                for (Broker.Account a : accs)   // the display field is 11 bytes: the display number goes without its dashes
                    o.txt(a.no, 11).txt(a.name, 20).txt(a.display.replace("-", ""), 11);
                return o.bytes();
            }
            case 4125:
                return checkCertificate(s, in);
            case 9100:
                s.user = null;
                s.trading = false;
                return new byte[0];
        }
        if (!s.trading)
            throw new Refusal("로그인 후 이용해 주십시오.");
        // Every other TR starts with the account block: number 11 + keypad cipher of its password 256.
        String no = in.str(11).trim(), password = keypad(in.str(256));
        Broker.Account a = broker.account(no);
        if (a == null || !a.owner.equals(s.user))
            throw new Refusal("등록되지 않은 계좌번호입니다.(" + no + ")");
        if (!a.password.equals(password))
            throw new Refusal("계좌 비밀번호가 일치하지 않습니다.");
        return broker.handle(tr, a, in, pushes);
    }

    /** T_s = magic + first 8 bytes of SHA-256(T_c) + server key; keys HMAC-SHA256(ECDH secret, "c2s"/"s2c"). */
    private byte[] keyExchange(String key, byte[] tc) throws Exception {
        if (tc.length <= MAGIC.length || !Arrays.equals(MAGIC, Arrays.copyOf(tc, MAGIC.length)))
            throw new Refusal("세션키 교환 전문 오류입니다.");
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        g.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair kp = g.generateKeyPair();
        KeyAgreement ka = KeyAgreement.getInstance("ECDH");
        ka.init(kp.getPrivate());
        ka.doPhase(KeyFactory.getInstance("EC").generatePublic(
                new X509EncodedKeySpec(Arrays.copyOfRange(tc, MAGIC.length, tc.length))), true);
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(ka.generateSecret(), "HmacSHA256"));
        Session s = new Session();
        s.in = new SecretKeySpec(mac.doFinal("c2s".getBytes(StandardCharsets.US_ASCII)), "AES");
        s.out = new SecretKeySpec(mac.doFinal("s2c".getBytes(StandardCharsets.US_ASCII)), "AES");
        sessions.put(key, s);
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(tc);
        return new Out().raw(MAGIC).raw(Arrays.copyOf(hash, 8)).raw(kp.getPublic().getEncoded()).bytes();
    }

    private Broker.User checkUser(String id, String passwordCipher) throws Refusal {
        Broker.User u = broker.user(id);
        if (u == null || !u.password.equals(keypad(passwordCipher)))
            throw new Refusal("아이디 또는 접속 비밀번호가 일치하지 않습니다.");
        return u;
    }

    /**
     * 4125: id 12 + password 256 + '1' + 16 + issuer 1 + length 4 + Base64 of koscomSign(id), that is
     * int32 big-endian length + signCert.der + the signature over the id, checked with the
     * certificate's key; the certificate's subject CN must be the user's name.
     */
    private byte[] checkCertificate(Session s, In in) throws Exception {
        String id = in.str(12).trim();
        Broker.User u = checkUser(id, in.str(256));
        if (!u.id.equals(s.user))
            throw new Refusal("사용자 인증(4150)이 먼저 필요합니다.");
        in.str(1 + 16 + 1);
        ByteBuffer signed = ByteBuffer.wrap(Base64.getDecoder().decode(in.str((int) in.num(4)).trim()));
        byte[] der = new byte[signed.getInt()];
        signed.get(der);
        byte[] sig = new byte[signed.remaining()];
        signed.get(sig);
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(der));
        Signature v = Signature.getInstance(cert.getSigAlgName().equalsIgnoreCase("SHA256withRSA") ? "SHA256withRSA" : "SHA1withRSA");
        v.initVerify(cert.getPublicKey());
        v.update(id.getBytes());
        if (!v.verify(sig))
            throw new Refusal(BAD_SIGN, "인증서 서명 검증에 실패하였습니다.");
        String cn = "";
        for (String part : cert.getSubjectX500Principal().getName().split(","))
            if (part.startsWith("CN="))
                cn = part.substring(3);
        if (!cn.equals(u.name))
            throw new Refusal(BAD_SIGN, "인증서의 명의(" + cn + ")가 사용자와 다릅니다.");
        s.trading = true;
        return new Out().txt(u.name, 20).bytes();
    }

    /** The typed text of a keypad cipher field (TransKeyCipher, SEED under the company keypad key); null if unreadable. */
    static String keypad(String field) {
        try {
            TransKeyCipher c = new TransKeyCipher("SEED");
            c.setSecureKey(KEYPAD_KEY);
            byte[] buf = new byte[4096];
            if (!c.getDecryptCipherData(field.trim(), buf))
                return null;
            int n = 0;
            while (n < buf.length && buf[n] != 0)
                n++;
            return new String(buf, 0, n, StandardCharsets.ISO_8859_1);
        } catch (Exception e) {
            return null;
        }
    }

    /** Reads fixed-width request fields in order; reads past the end give blanks. */
    static class In {
        private final byte[] b;
        private int p;

        In(byte[] b) { this.b = b; }

        String str(int n) {
            int k = Math.max(0, Math.min(n, b.length - p));
            String s = new String(b, Math.min(p, b.length), k, StandardCharsets.ISO_8859_1);
            p += n;
            return s;
        }

        char ch() { return str(1).concat(" ").charAt(0); }

        /** A right-aligned number; blank = 0. */
        long num(int n) {
            String s = str(n).trim();
            return s.isEmpty() ? 0 : Long.parseLong(s);
        }

        byte[] rest() { return Arrays.copyOfRange(b, Math.min(p, b.length), b.length); }
    }

    /** Writes fixed-width answer fields: text EUC-KR left-aligned ' '-padded, numbers right-aligned. */
    static class Out {
        private final ByteArrayOutputStream o = new ByteArrayOutputStream();

        Out txt(String s, int n) {
            s = s == null ? "" : s;
            byte[] x = s.getBytes(MBCS);
            while (x.length > n)   // cut without splitting a 2-byte character
                x = (s = s.substring(0, s.length() - 1)).getBytes(MBCS);
            o.write(x, 0, x.length);
            for (int i = x.length; i < n; i++)
                o.write(' ');
            return this;
        }

        Out num(long v, int n) { return txt(String.format("%" + n + "d", v), n); }

        Out dig(long v, int n) { return txt(String.format("%0" + n + "d", v), n); }

        Out raw(byte[] x) {
            o.write(x, 0, x.length);
            return this;
        }

        byte[] bytes() { return o.toByteArray(); }
    }
}
