// Stand-in for a SHOUTcast server (none can be had here). It listens on this machine and serves
// the current title, which can be changed while it runs, in the form of its version: v2 answers
// GET /stats?sid=1 with an XML page holding <SONGTITLE>; v1 answers /stats with "Invalid resource"
// and GET /7.html with seven comma-separated fields, the seventh the title. Like the real server
// it closes the connection after each answer.
package shoutcast;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class ShoutcastServer implements Closeable {
    private final ServerSocket mServerSocket;
    private final int mVersion;
    private final Thread mAcceptor;
    private volatile String mTitle;

    public ShoutcastServer(int port, int version, String title) throws IOException {
        mServerSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        mVersion = version;
        mTitle = title;
        mAcceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!mServerSocket.isClosed()) {
                    try (Socket socket = mServerSocket.accept()) {
                        answer(socket);
                    } catch (IOException e) {
                        // a closed server socket ends the loop; a broken client only its answer
                    }
                }
            }
        }, "shoutcast-stand-in");
        mAcceptor.setDaemon(true);
        mAcceptor.start();
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    private void answer(Socket socket) throws IOException {
        BufferedReader in = new BufferedReader(
                new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        String[] request = String.valueOf(in.readLine()).split(" ");
        String line;
        while ((line = in.readLine()) != null && !line.isEmpty()) {
            // request headers are not needed
        }
        String path = request.length > 1 ? request[1] : "";
        String title = escapeHtml(mTitle);
        String status = "200 OK";
        String body;
        if (path.startsWith("/stats")) {
            // This stub sends only a few of the elements a real v2 stats page holds, and gives the
            // same page whatever the query.
            body = mVersion == 2
                    ? "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\" ?>\n<SHOUTCASTSERVER>\n"
                    + "<CURRENTLISTENERS>1</CURRENTLISTENERS>\n<STREAMSTATUS>1</STREAMSTATUS>\n"
                    + "<SONGTITLE>" + title + "</SONGTITLE>\n</SHOUTCASTSERVER>\n"
                    : "<html><body>Invalid resource</body></html>\n";
        } else if (path.equals("/7.html") && mVersion == 1) {
            // The first six fields are fixed in this stub, while a real server fills them with
            // live listener counts and bitrate.
            body = "<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                    + "<body>1,1,1,32,1,128," + title + "</body></html>";
        } else {
            status = "404 Not Found";
            body = "";
        }
        OutputStream out = socket.getOutputStream();
        out.write(("HTTP/1.0 " + status + "\r\nContent-Type: text/html\r\n\r\n" + body)
                .getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private static String escapeHtml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    @Override
    public void close() throws IOException {
        mServerSocket.close();
        try {
            // the port is free only once the acceptor has left accept()
            mAcceptor.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
