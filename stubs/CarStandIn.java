// A stand-in for the RC car, which is a device that can't be had here. It is not the car's firmware:
// it answers the app's discovery request and prints each command line that the app sends it.
//
//   java stubs/CarStandIn.java NAME TCP_PORT
//
// It listens for discovery requests on UDP port 4210 (DiscoveryService.DISCOVERY_PORT) on every
// address, sharing the port so that several stand-ins can run at once, and answers each request with
// an RCResponse "discover" that carries NAME and TCP_PORT. It accepts the app's TCP connections on
// TCP_PORT and prints every line it receives.
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class CarStandIn {
    static final int DISCOVERY_PORT = 4210;

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: java stubs/CarStandIn.java NAME TCP_PORT");
            System.exit(2);
        }
        String name = args[0];
        int port = Integer.parseInt(args[1]);
        ServerSocket server = new ServerSocket(port);
        Thread links = new Thread(() -> acceptLinks(server));
        links.setDaemon(true);
        links.start();

        DatagramSocket discovery = new DatagramSocket(null);
        discovery.setReuseAddress(true);
        discovery.bind(new InetSocketAddress(DISCOVERY_PORT));
        System.out.println(name + ": discovery on UDP " + DISCOVERY_PORT + ", commands on TCP " + port);
        String answer = "{\"data\":{\"name\":\"" + name.replace("\\", "\\\\").replace("\"", "\\\"")
                + "\",\"port\":" + port + "},\"request\":\"discover\"}";
        byte[] answerBytes = answer.getBytes(StandardCharsets.UTF_8);
        byte[] buffer = new byte[1024];
        while (true) {
            DatagramPacket request = new DatagramPacket(buffer, buffer.length);
            discovery.receive(request);
            String text = new String(request.getData(), 0, request.getLength(), StandardCharsets.UTF_8);
            if (!text.replace(" ", "").contains("\"cmd\":\"discover\""))
                continue;
            System.out.println("discovery request from " + request.getSocketAddress());
            discovery.send(new DatagramPacket(answerBytes, answerBytes.length, request.getSocketAddress()));
        }
    }

    static void acceptLinks(ServerSocket server) {
        while (true) {
            try (Socket link = server.accept();
                 BufferedReader lines = new BufferedReader(
                         new InputStreamReader(link.getInputStream(), StandardCharsets.UTF_8))) {
                System.out.println("connected: " + link.getRemoteSocketAddress());
                for (String line; (line = lines.readLine()) != null; )
                    System.out.println(line);
                System.out.println("connection closed");
            } catch (Exception e) {
                System.out.println("link error: " + e);
            }
        }
    }
}
