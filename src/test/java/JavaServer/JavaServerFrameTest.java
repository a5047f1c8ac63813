/*
 * JUnit tests that drive a JavaServerFrame through its Swing widgets: before each test main
 * launches the frame and the showing frame is picked up, then tests press Start/Stop and Clear and
 * check the button text and the status log. Socket tests type port 0 so the system picks a free
 * port, read the bound port from the frame's serverSocket, and talk to it as a line-based
 * upper-casing echo client. Log checks poll because server threads append text on their own;
 * teardown stops the server and disposes the frame so each test starts fresh.
 */
package JavaServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.io.DataInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class JavaServerFrameTest {
    JavaServerFrame frame;

    @BeforeEach
    void launch() throws Exception {
        JavaServerFrame.main( new String[0] );
        // Frames disposed by earlier tests are no longer showing, so only the frame just launched
        // is kept.
        for( Frame f : Frame.getFrames() ) {
            if( f.isShowing() ) {
                frame = (JavaServerFrame) f;
            }
        }
    }

    @AfterEach
    void close() {
        frame.stopServer();
        frame.dispose();
    }

    String log() {
        return frame.jTextAreaServerStatus.getText();
    }

    void assertLogged( String text ) throws InterruptedException {
        // Polls up to 500 times at 10 ms, about 5 s, because the server threads write the log
        // asynchronously; the final assert passes the log as its message so a failure shows what
        // was logged.
        for( int i = 0; i < 500 && !log().contains( text ); i++ ) {
            Thread.sleep( 10 );
        }
        assertTrue( log().contains( text ), log() );
    }

    /** Types port 0 and presses Start, then connects a client to the port the server got. */
    Socket startAndConnect() throws Exception {
        frame.jTextFieldServerPort.setText( "0" );
        frame.jButtonStartStopServer.doClick();
        assertEquals( "Stop", frame.jButtonStartStopServer.getText() );
        Socket client = new Socket( "127.0.0.1", frame.serverSocket.getLocalPort() );
        client.setSoTimeout( 5000 );
        return client;
    }

    String echo( Socket client, String line ) throws Exception {
        client.getOutputStream().write( ( line + "\n" ).getBytes() );
        // The reply is two bytes longer than the request because the server ends it with "\r\n"
        // while the request ended with "\n", e.g. "hello" gives the 7 bytes "HELLO\r\n"; readFully
        // blocks until all arrive or the 5 s timeout set in startAndConnect fires.
        byte[] reply = new byte[line.length() + 2];
        new DataInputStream( client.getInputStream() ).readFully( reply );
        return new String( reply );
    }

    /** Waits up to 5 s for every client session thread to end, and tells whether one still runs. */
    boolean sessionRuns() throws InterruptedException {
        boolean running = true;
        for( int i = 0; i < 500 && running; i++ ) {
            Thread.sleep( 10 );
            // A session thread is recognised by any stack frame whose class name ends with
            // "sessionProc"; the loop stops as soon as none is found.
            running = Thread.getAllStackTraces().values().stream().flatMap( Arrays::stream )
                .anyMatch( e -> e.getClassName().endsWith( "sessionProc" ) );
        }
        return running;
    }

    @Test
    void startShowsFrame() {
        assertEquals( "JavaServer.JavaServerFrame", frame.getTitle() );
        assertEquals( "2001", frame.jTextFieldServerPort.getText() );
        assertEquals( "Start", frame.jButtonStartStopServer.getText() );
        assertTrue( log().endsWith( ": Launched server.\n" ), log() );
    }

    @Test
    void echoesEachLineUpperCased() throws Exception {
        try( Socket client = startAndConnect() ) {
            assertLogged( "Created server socket. Port = " + frame.serverSocket.getLocalPort() );
            assertEquals( "HELLO\r\n", echo( client, "hello" ) );
            assertEquals( "WORLD 2\r\n", echo( client, "World 2" ) );
            assertLogged( "Accepted a client. Address = 127.0.0.1, Port = " + client.getLocalPort() );
            assertLogged( "<RCV> hello\n" );
            // The logged reply keeps its own "\r\n", then the log adds its line break.
            assertLogged( "<SND> HELLO\r\n\n" );
            assertLogged( "<RCV> World 2\n" );

            // When the client closes its side, the session closes the socket and ends.
            client.shutdownOutput();
            // A read of -1 shows that the server closed its side after seeing end of stream.
            assertEquals( -1, client.getInputStream().read() );
            assertFalse( sessionRuns() );
        }
    }

    @Test
    void stopClosesSocketsAndStartAcceptsAgain() throws Exception {
        // Stop while the server still waits for a client.
        frame.jTextFieldServerPort.setText( "0" );
        frame.jButtonStartStopServer.doClick();
        Thread server = frame.serverThread;
        AtomicReference<Throwable> error = new AtomicReference<>();
        // Captures any exception the server thread throws when Stop closes the socket it waits on
        // in accept, so the test can require a quiet exit.
        server.setUncaughtExceptionHandler( ( t, e ) -> error.set( e ) );
        frame.jButtonStartStopServer.doClick();
        server.join( 5000 );
        assertFalse( server.isAlive() );
        assertNull( error.get() );
        assertLogged( "Closed server socket." );
        assertEquals( "Start", frame.jButtonStartStopServer.getText() );

        try( Socket first = startAndConnect() ) {
            assertEquals( "ONE\r\n", echo( first, "one" ) );
            // Stopping with a client connected must also close that session's socket, which the
            // client sees as end of stream.
            frame.jButtonStartStopServer.doClick();
            assertEquals( -1, first.getInputStream().read() );
            assertFalse( sessionRuns() );
        }
        // A second Start after Stop must bind and serve again.
        try( Socket second = startAndConnect() ) {
            assertEquals( "TWO\r\n", echo( second, "two" ) );
        }
    }

    @Test
    void clearEmptiesLog() {
        frame.jButtonClearServerStatus.doClick();
        assertEquals( "", log() );
    }

    @Test
    void failedStartKeepsStart() throws Exception {
        // Holding this port open makes the frame's bind fail, so the button has to stay Start.
        try( ServerSocket busy = new ServerSocket( 0 ) ) {
            frame.jTextFieldServerPort.setText( "" + busy.getLocalPort() );
            frame.jButtonStartStopServer.doClick();
            assertLogged( "Couldn't create server socket." );
            assertEquals( "Start", frame.jButtonStartStopServer.getText() );
        }

        // Port text that is not a number must also leave the button at Start.
        frame.jTextFieldServerPort.setText( "abc" );
        frame.jButtonStartStopServer.doClick();
        assertEquals( "Start", frame.jButtonStartStopServer.getText() );
    }
}
