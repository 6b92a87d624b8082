// Stand-in for the payment terminal, a device that cannot be had here. It answers the driver's SA
// requests over TCP (virtual mode) or over the USB proxy framing (USB mode, reached through the
// stand-in serial port), and computes every answer from the request: an approval carries the
// request's amount and TID, a new RRN and an auth code; a void or return needs an RRN it issued;
// settlement answers the totals approved since the last one. In USB mode each sale is first
// authorised by a stand-in bank host, reached through the register's tunnel.
package standin;

import com.example.pbfaisinoterminaldriver.pbfPosConnector.POSConnectorInterface;
import com.example.pbfaisinoterminaldriver.pbfPosConnector.SAPacket;
import com.example.pbfaisinoterminaldriver.pbfProxyProtocol.PBFProxyProtocol.MsgType;
import com.example.pbfaisinoterminaldriver.utility.Utility;
import com.payneteasy.tlv.BerTag;
import com.payneteasy.tlv.BerTlv;
import com.payneteasy.tlv.BerTlvBuilder;
import com.payneteasy.tlv.BerTlvParser;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class StandInTerminal implements Closeable {
    /** Operation codes (field 25) of the bundled posconnector.ini. */
    private static final long SALE = 1, VOID_SALE = 2, RETURN = 3, VOID_RETURN = 4, SETTLEMENT = 11, TEST = 12;
    private static final byte[] ECR_CHANNEL = {0, 0, 0, 1};
    private static final int CLOSED = -3;

    private final String terminalId;
    private final String merchantId;
    private final List<Closeable> resources = new CopyOnWriteArrayList<>();
    private final Map<String, Long> sales = new HashMap<>();
    private final Map<String, Long> returns = new HashMap<>();
    private final Set<String> voided = new HashSet<>();
    private final long[] totals = new long[8];
    private long lastRrn = 100000000000L;
    private volatile int bankHostPort;

    public StandInTerminal(String terminalId, String merchantId) {
        this.terminalId = terminalId;
        this.merchantId = merchantId;
    }

    /** Usage: tcp BIND_ADDRESS PORT TID - serves SA over TCP until killed. */
    public static void main(String[] args) throws IOException, InterruptedException {
        new StandInTerminal(args[3], "MERCHANT000001").startTcp(InetAddress.getByName(args[1]), Integer.parseInt(args[2]));
        System.out.println("Stand-in terminal " + args[3] + " on " + args[1] + ":" + args[2]);
        Thread.currentThread().join();
    }

    /** Serves SA requests over TCP; returns the port it listens on. */
    public int startTcp(InetAddress bindAddress, int port) throws IOException {
        return listen(new ServerSocket(port, 50, bindAddress), this::serveTcp);
    }

    /**
     * Serves the stand-in serial port on a loopback port (returned), and starts the bank host that
     * authorises its sales.
     */
    public int startCom(int port) throws IOException {
        bankHostPort = listen(new ServerSocket(0, 50, InetAddress.getLoopbackAddress()), StandInTerminal::serveBankHost);
        return listen(new ServerSocket(port, 50, InetAddress.getLoopbackAddress()), socket -> new ComSession(socket).run());
    }

    @Override
    public void close() {
        for (Closeable resource : resources) {
            try {
                resource.close();
            } catch (IOException ignored) {
            }
        }
    }

    private interface Connection {
        void serve(Socket socket) throws IOException;
    }

    private int listen(ServerSocket server, Connection connection) {
        resources.add(server);
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    resources.add(socket);
                    Thread worker = new Thread(() -> {
                        try (Socket s = socket) {
                            connection.serve(s);
                        } catch (IOException ignored) {
                        }
                    }, "stand-in connection");
                    worker.setDaemon(true);
                    worker.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "stand-in " + server.getLocalPort());
        acceptor.setDaemon(true);
        acceptor.start();
        return server.getLocalPort();
    }

    private void serveTcp(Socket socket) throws IOException {
        InputStream in = socket.getInputStream();
        OutputStream out = socket.getOutputStream();
        while (true) {
            SAPacket request = POSConnectorInterface.deserialize(readSaFrame(in));
            if (request == null) {
                return;
            }
            out.write(POSConnectorInterface.msgACK);
            out.flush();
            String authCode = String.format("%06d", Math.abs((request.get_TerminalID() + request.get_Amount() + lastRrn).hashCode()) % 1000000);
            out.write(POSConnectorInterface.getExchangeData(answer(request, authCode)));
            out.flush();
        }
    }

    /** One SA frame (leading ACK/EOT bytes skipped); throws at the end of the stream. */
    private static byte[] readSaFrame(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        int first;
        while ((first = data.read()) != 2) {
            if (first < 0) {
                throw new IOException("End of stream");
            }
        }
        int low = data.readUnsignedByte();
        int high = data.readUnsignedByte();
        byte[] frame = new byte[(low | high << 8) + 5];
        frame[0] = 2;
        frame[1] = (byte) low;
        frame[2] = (byte) high;
        data.readFully(frame, 3, frame.length - 3);
        return frame;
    }

    /** The answer to one request; authCode null means the bank could not be reached. */
    private synchronized SAPacket answer(SAPacket request, String authCode) {
        long operation = request.get_OperationCode();
        String amountText = request.get_Amount();
        long amount = amountText.isEmpty() ? 0 : Long.parseLong(amountText);
        String rrn = request.get_ReferenceNumber();
        String tid = request.get_TerminalID().isEmpty() ? terminalId : request.get_TerminalID();
        SAPacket response = new SAPacket();
        response.p_sa_m.Put(SAPacket.EnumSAFields.OPERATION_CODE.getId(), request.p_sa_m.Get(SAPacket.EnumSAFields.OPERATION_CODE.getId()));
        response.put_TerminalID(tid);
        response.put_MerchantID(merchantId);
        response.put_Acquirer("STAND-IN BANK");
        String name;
        String declined = null;
        String resultRrn = rrn;
        if (operation == SALE) {
            name = "SALE";
            if (authCode == null) {
                declined = "BANK HOST UNREACHABLE";
            } else {
                resultRrn = String.valueOf(++lastRrn);
                sales.put(resultRrn, amount);
                count(0, amount);
            }
        } else if (operation == VOID_SALE || operation == VOID_RETURN) {
            name = operation == VOID_SALE ? "VOID SALE" : "VOID RETURN";
            Long original = (operation == VOID_SALE ? sales : returns).get(rrn);
            if (original == null || voided.contains(rrn)) {
                declined = "UNKNOWN RRN";
            } else {
                voided.add(rrn);
                amount = original;
                count(operation == VOID_SALE ? 4 : 6, amount);
            }
        } else if (operation == RETURN) {
            name = "RETURN";
            Long original = sales.get(rrn);
            if (original == null || voided.contains(rrn)) {
                declined = "UNKNOWN RRN";
            } else if (amount > original) {
                declined = "AMOUNT EXCEEDS SALE";
            } else {
                resultRrn = String.valueOf(++lastRrn);
                returns.put(resultRrn, amount);
                count(2, amount);
            }
        } else if (operation == SETTLEMENT) {
            name = "SETTLEMENT";
            response.put_DebitAmount(String.valueOf(totals[0]));
            response.put_DebitCount(String.valueOf(totals[1]));
            response.put_CreditAmount(String.valueOf(totals[2]));
            response.put_CreditCount(String.valueOf(totals[3]));
            response.put_VoidDebitAmount(String.valueOf(totals[4]));
            response.put_VoidDebitCount(String.valueOf(totals[5]));
            response.put_VoidCreditAmount(String.valueOf(totals[6]));
            response.put_VoidCreditCount(String.valueOf(totals[7]));
            Arrays.fill(totals, 0);
        } else if (operation == TEST) {
            name = "TEST";
        } else {
            name = "OPERATION " + operation;
            declined = "NOT SUPPORTED";
        }
        StringBuilder slip = new StringBuilder("STAND-IN TERMINAL\nTID " + tid + "\n" + name + "\n");
        if (amount > 0) {
            slip.append(String.format("AMOUNT %d.%02d\n", amount / 100, amount % 100));
            response.put_Amount(amountText.isEmpty() ? String.format("%012d", amount) : amountText);
        }
        if (resultRrn != null && !resultRrn.isEmpty()) {
            response.put_ReferenceNumber(resultRrn);
            slip.append("RRN ").append(resultRrn).append('\n');
        }
        if (declined == null) {
            response.put_Status(1);
            response.put_ResponseCodeHost("00");
            if (authCode != null && operation != SETTLEMENT && operation != TEST) {
                response.put_AuthorizationCode(authCode);
                slip.append("AUTH ").append(authCode).append('\n');
            }
            slip.append("APPROVED");
        } else {
            response.put_Status(2);
            response.put_ResponseCodeHost("05");
            response.put_TextResponse(declined);
            slip.append("DECLINED: ").append(declined);
        }
        response.put_ReceiptData(slip.toString());
        return response;
    }

    private void count(int index, long amount) {
        totals[index] += amount;
        totals[index + 1]++;
    }

    /** A proxy frame: length, inner length, type, connection id, data and the XOR checksum. */
    public static byte[] frame(int type, byte[] connectionId, byte[] data) {
        byte[] inner = Utility.arraysConcatenate(Utility.intToByteArray(5 + data.length, 2),
                new byte[]{(byte) type}, connectionId, data);
        byte[] head = Utility.arraysConcatenate(Utility.intToByteArray(inner.length + 2, 2), inner);
        return Utility.arraysConcatenate(head, checksum(head));
    }

    private static byte[] checksum(byte[] src) {
        byte[] sum = new byte[2];
        for (int i = 0; i < src.length - 2; i += 2) {
            sum[0] ^= src[i];
            sum[1] ^= src[i + 1];
        }
        return sum;
    }

    /** Reads one proxy frame, or a two-byte FE control pair; null at the end of the stream. */
    public static byte[] readProxyFrame(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        int first = data.read();
        if (first < 0) {
            return null;
        }
        int second = data.readUnsignedByte();
        if (first == 0xFE) {
            return new byte[]{(byte) first, (byte) second};
        }
        byte[] frame = new byte[2 + (first << 8 | second)];
        frame[0] = (byte) first;
        frame[1] = (byte) second;
        data.readFully(frame, 2, frame.length - 2);
        return frame;
    }

    /** Answers one request line of the register's tunnel: AUTH tid amount -> APPROVED code. */
    private static void serveBankHost(Socket socket) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
        String line;
        while ((line = reader.readLine()) != null) {
            String[] parts = line.split(" ");
            String reply = parts.length == 3 && parts[0].equals("AUTH")
                    ? "APPROVED " + String.format("%06d", Math.abs(line.hashCode()) % 1000000)
                    : "ERROR";
            socket.getOutputStream().write((reply + "\n").getBytes(StandardCharsets.US_ASCII));
        }
    }

    /** The terminal's side of one opening of the serial port. */
    private class ComSession {
        private final Socket socket;
        private final Map<Integer, BlockingQueue<Object>> tunnels = new ConcurrentHashMap<>();
        private final ByteArrayOutputStream saBytes = new ByteArrayOutputStream();
        private int nextConnectionId = 100;

        ComSession(Socket socket) {
            this.socket = socket;
        }

        void run() throws IOException {
            Thread keepAlive = new Thread(() -> {
                try {
                    while (!socket.isClosed()) {
                        send(frame(MsgType.PMT_EVENT_ACCESS.getType(), ECR_CHANNEL, new byte[0]));
                        Thread.sleep(500);
                    }
                } catch (IOException | InterruptedException ignored) {
                }
            }, "stand-in keepalive");
            keepAlive.setDaemon(true);
            keepAlive.start();
            InputStream in = socket.getInputStream();
            byte[] frame;
            while ((frame = readProxyFrame(in)) != null) {
                if (frame.length == 2) {
                    continue;
                }
                if (!Arrays.equals(checksum(Arrays.copyOf(frame, frame.length - 2)), Arrays.copyOfRange(frame, frame.length - 2, frame.length))) {
                    send(new byte[]{(byte) 0xFE, 0x15});
                    continue;
                }
                send(new byte[]{(byte) 0xFE, 0x06});
                int type = frame[4] & 0xff;
                int connectionId = Utility.byteArrayToInt(Arrays.copyOfRange(frame, 5, 9));
                byte[] data = Arrays.copyOfRange(frame, 9, frame.length - 2);
                if (type == MsgType.PMT_EVENT_DATA.getType()) {
                    onSaBytes(data);
                } else if (type == MsgType.PMT_SEND_DATA.getType()) {
                    offer(connectionId, data);
                } else if (type == MsgType.PMT_SEND_CMD_RESULT.getType()) {
                    BerTlv result = new BerTlvParser().parse(data).find(new BerTag(0xC3));
                    offer(connectionId, result == null ? CLOSED : Utility.byteArrayToInt(result.getBytesValue()));
                }
            }
        }

        private void offer(int connectionId, Object event) {
            BlockingQueue<Object> queue = tunnels.get(connectionId);
            if (queue != null) {
                queue.add(event);
            }
        }

        private synchronized void send(byte[] bytes) throws IOException {
            socket.getOutputStream().write(bytes);
            socket.getOutputStream().flush();
        }

        private void onSaBytes(byte[] data) throws IOException {
            saBytes.write(data, 0, data.length);
            byte[] buffered = saBytes.toByteArray();
            int start = 0;
            while (start < buffered.length && buffered[start] != 2) {
                start++;
            }
            if (buffered.length - start < 3) {
                return;
            }
            int end = start + (buffered[start + 1] & 0xff | (buffered[start + 2] & 0xff) << 8) + 5;
            if (buffered.length < end) {
                return;
            }
            saBytes.reset();
            saBytes.write(buffered, end, buffered.length - end);
            SAPacket request = POSConnectorInterface.deserialize(Arrays.copyOfRange(buffered, start, end));
            if (request != null) {
                Thread worker = new Thread(() -> {
                    try {
                        String authCode = request.get_OperationCode() == SALE ? authorise(request) : "000000";
                        send(frame(MsgType.PMT_EVENT_DATA.getType(), ECR_CHANNEL, POSConnectorInterface.getExchangeData(answer(request, authCode))));
                    } catch (IOException | InterruptedException ignored) {
                    }
                }, "stand-in operation");
                worker.setDaemon(true);
                worker.start();
            }
        }

        /** Asks the bank host through the register's tunnel; null if it cannot be reached. */
        private String authorise(SAPacket request) throws IOException, InterruptedException {
            int id = nextConnectionId++;
            byte[] connectionId = Utility.intToByteArray(id, 4);
            BlockingQueue<Object> events = new LinkedBlockingQueue<>();
            tunnels.put(id, events);
            try {
                byte[] connect = new BerTlvBuilder(new BerTag(0xF2))
                        .addText(new BerTag(0x81), InetAddress.getLoopbackAddress().getHostAddress())
                        .addText(new BerTag(0x82), String.valueOf(bankHostPort))
                        .addText(new BerTag(0x83), "10")
                        .buildArray();
                send(frame(MsgType.PMT_SEND_CMD.getType(), connectionId, connect));
                if (!Integer.valueOf(0).equals(events.poll(10, TimeUnit.SECONDS))) {
                    return null;
                }
                String line = "AUTH " + request.get_TerminalID() + " " + request.get_Amount() + "\n";
                send(frame(MsgType.PMT_SEND_DATA.getType(), connectionId, line.getBytes(StandardCharsets.US_ASCII)));
                Object reply = events.poll(10, TimeUnit.SECONDS);
                if (!(reply instanceof byte[])) {
                    return null;
                }
                String[] answer = new String((byte[]) reply, StandardCharsets.US_ASCII).trim().split(" ");
                send(frame(MsgType.PMT_SEND_CMD.getType(), connectionId,
                        new BerTlvBuilder().addBytes(new BerTag(0xC3), Utility.intToByteArray(CLOSED, 4)).buildArray()));
                return answer[0].equals("APPROVED") ? answer[1] : null;
            } finally {
                tunnels.remove(id);
            }
        }
    }
}
