// Stand-in: the listener of one "adb forward" of stubs/adb, run as "java AdbForward.java PORT TARGET".
// It listens on the loopback PORT (0 for any free port), prints the port, and joins each connection to
// TARGET, which is HOST:PORT.
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

/** The listener of one adb forward: see the comment at the top of this file. */
public class AdbForward {
    public static void main(String[] args) throws Exception {
        ServerSocketChannel server = ServerSocketChannel.open()
                .bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])));
        System.out.println(((InetSocketAddress) server.getLocalAddress()).getPort());
        System.out.flush();
        while (true) {
            SocketChannel client = server.accept();
            new Thread(() -> {
                int colon = args[1].lastIndexOf(':');
                // Opens a plain TCP connection straight to TARGET, where a real adb forward
                // carries the bytes through the adb server to the device.
                try (client; SocketChannel target = SocketChannel.open(new InetSocketAddress(args[1].substring(0, colon),
                        Integer.parseInt(args[1].substring(colon + 1))))) {
                    Thread up = new Thread(() -> pump(client, target));
                    up.start();
                    pump(target, client);
                    up.join();
                } catch (Exception e) {
                    // the connection ends
                }
            }).start();
        }
    }

    private static void pump(SocketChannel from, SocketChannel to) {
        ByteBuffer buffer = ByteBuffer.allocate(65536);
        try {
            while (from.read(buffer) >= 0) {
                buffer.flip();
                while (buffer.hasRemaining()) {
                    to.write(buffer);
                }
                buffer.clear();
            }
            to.shutdownOutput();
        } catch (Exception e) {
            // the connection ends
        }
    }
}
