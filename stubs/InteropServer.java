// Stand-in for the real-time (websocket) server, which lives outside this project.
// It only listens where WebSocketInteropClient connects (port 9998), takes many connections,
// reads frames (a 4-byte big-endian length, then that many bytes of JSON) and prints each JSON on its own line.
// Run: java stubs/InteropServer.java
import java.io.DataInputStream;
import java.io.EOFException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class InteropServer {
    public static void main(String[] args) throws Exception {
        try (ServerSocket server = new ServerSocket(9998)) {
            while (true) {
                Socket socket = server.accept();
                new Thread(() -> read(socket)).start();
            }
        }
    }

    static void read(Socket socket) {
        try (socket; DataInputStream in = new DataInputStream(socket.getInputStream())) {
            while (true) {
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                System.out.println(new String(data, StandardCharsets.UTF_8));
            }
        } catch (EOFException e) {
            // the client closed the connection
        } catch (Exception e) {
            System.err.println(e);
        }
    }
}
