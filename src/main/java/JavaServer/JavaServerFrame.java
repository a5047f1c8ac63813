/*
 * A Swing window runs a one-connection line server that sends each received line back in upper
 * case. The Start/Stop button toggles between startServer and stopServer, and isServing decides
 * which one runs. startServer opens a ServerSocket on the port typed in the field. It then starts
 * a thread that accepts one client, hands that socket to a sessionProc running on its own thread,
 * and ends. stopServer closes the client socket, interrupts the accept thread and closes the
 * server socket, in that order, while steps and each received and sent line are logged with a time
 * stamp in the status area.
 */
package JavaServer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * Holds the server state that the button handlers and the accept thread share: serverSocket,
 * serverThread and clientSocket are set by startServer and its thread, and cleared by stopServer.
 */
public class JavaServerFrame extends JFrame {
    /**
     * True between a successful startServer and the next stopServer; it picks what the button does
     * and matches the button's Start/Stop text.
     */
    private boolean isServing = false;
    int serverPort;
    ServerSocket serverSocket = null;
    Thread serverThread = null;

    JLabel jLabelServerPort = new JLabel();
    JTextField jTextFieldServerPort = new JTextField();
    JScrollPane jScrollPaneServerStatus = new JScrollPane();
    JTextArea jTextAreaServerStatus = new JTextArea();
    JButton jButtonStartStopServer = new JButton();
    JButton jButtonClearServerStatus = new JButton();
    JLabel jLabelServerTitle = new JLabel();
    /**
     * Set by the first addNotify so the frame is grown by its insets only once.
     */
    private boolean mShown = false;

    /**
     * Starts the program: sets up the frame and shows it.
     */
    public static void main(String[] args) throws Exception {
        JavaServerFrame frame = new JavaServerFrame();
        // initComponents must run before setVisible, since showing the frame calls addNotify,
        // which grows the size that initComponents sets.
        frame.initComponents();
        frame.setVisible( true );
    }

    public void initComponents() throws Exception {
        jLabelServerPort.setText( "Server Port:" );
        jLabelServerPort.setLocation( new Point( 125, 50 ) );
        jLabelServerPort.setVisible( true );
        jLabelServerPort.setSize( new Dimension( 80, 30 ) );

        // Default port; startServer reads the field on each Start, so an edit takes effect on the
        // next Start.
        jTextFieldServerPort.setText( "2001" );
        jTextFieldServerPort.setLocation( new Point( 205, 50 ) );
        jTextFieldServerPort.setVisible( true );
        jTextFieldServerPort.setSize( new Dimension( 80, 30 ) );

        jScrollPaneServerStatus.setLocation( new Point( 5, 90 ) );
        jScrollPaneServerStatus.setVisible( true );
        jScrollPaneServerStatus.setSize( new Dimension( 480, 280 ) );
        // The text area becomes the scroll pane's view, so a long log scrolls inside the 480x280
        // pane.
        jScrollPaneServerStatus.getViewport().add( jTextAreaServerStatus );

        // This text has no trailing newline, so the first logged line is appended right after it,
        // as in "Java Server Status<time>: Launched server.".
        jTextAreaServerStatus.setText( "Java Server Status" );
        jTextAreaServerStatus.setAutoscrolls( false );
        jTextAreaServerStatus.setVisible( true );

        jButtonStartStopServer.setText( "Start" );
        jButtonStartStopServer.setLocation( new Point( 295, 50 ) );
        jButtonStartStopServer.setVisible( true );
        jButtonStartStopServer.setOpaque( false );
        jButtonStartStopServer.setSize( new Dimension( 80, 30 ) );

        jButtonClearServerStatus.setText("Clear");
        jButtonClearServerStatus.setLocation( new Point( 215, 380 ) );
        jButtonClearServerStatus.setVisible( true );
        jButtonClearServerStatus.setOpaque( false );
        jButtonClearServerStatus.setSize( new Dimension( 80, 30 ) );

        jLabelServerTitle.setText( "Java Server" );
        jLabelServerTitle.setForeground( new Color( 200, 0, 0 ) );
        jLabelServerTitle.setLocation( new Point( 120, 10 ) );
        jLabelServerTitle.setVisible( true );
        jLabelServerTitle.setFont( new Font( "Application", Font.BOLD, 24 ) );
        jLabelServerTitle.setHorizontalAlignment( SwingConstants.CENTER );
        jLabelServerTitle.setSize( new Dimension( 260, 30 ) );

        this.setLocation( new Point( 5, 40 ) );
        this.setTitle( "JavaServer.JavaServerFrame" );
        // With a null layout nothing is arranged automatically, which is why every component above
        // gets an explicit location and size.
        this.getContentPane().setLayout( null );
        // Content size only; addNotify later adds the border and title bar insets on top of it.
        this.setSize( new Dimension( 489, 415 ) );
        this.getContentPane().add(jLabelServerPort);
        this.getContentPane().add(jTextFieldServerPort);
        this.getContentPane().add(jScrollPaneServerStatus);
        this.getContentPane().add(jButtonStartStopServer);
        this.getContentPane().add(jButtonClearServerStatus);
        this.getContentPane().add(jLabelServerTitle);

        jButtonStartStopServer.addActionListener( new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                jButtonStartStopServerActionPerformed(e);
            }
        });

        jButtonClearServerStatus.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                jButtonClearServerStatusActionPerformed(e);
            }
        });

        // Closing the window ends the whole process, including any running session thread.
        addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                thisWindowClosing(e);
            }
        });

        printlnServerStatus("Launched server.");
    }

    /**
     * The first time the frame gets a native peer, it grows by its insets (title bar and borders)
     * and its height by the menu bar's preferred height, so the fixed-position content keeps its
     * room. mShown keeps this from happening again on later addNotify calls.
     */
    public void addNotify() {
        super.addNotify();

        if (mShown) {
            return;
        } else {
            JComponent jMenuBar;
            jMenuBar = getJMenuBar();
            Insets insets = getInsets();
            Dimension size = this.getSize();
            size.width += insets.left + insets.right;
            size.height += insets.top + insets.bottom;

            if(jMenuBar != null) {
                size.height += jMenuBar.getPreferredSize().height;
            }

            this.setSize(size);

            mShown = true;
        }
    }

    void thisWindowClosing(WindowEvent e) {
        this.setVisible(false);
        this.dispose();
        System.exit(0);
    }

    /**
     * Prefixes msg with the current time in Date.toString form and appends it plus a newline to
     * the status area; it is called from the button handlers and from the accept and session
     * threads.
     */
    public void printlnServerStatus(String msg) {
        Date curTime;
        curTime = new Date();

        if( curTime != null ) {
            jTextAreaServerStatus.append( curTime.toString() + ": " + msg + "\n" );
        } else {
            jTextAreaServerStatus.append( msg + "\n" );
        }

    }

    /**
     * Set by the accept thread and cleared by stopServer; while it is non-null the accept loop
     * does not run, so only one client is tracked at a time.
     */
    Socket clientSocket = null;
    public void startServer() {
        // Text that is not a number is logged and nothing else changes, so the button keeps
        // "Start". Port 0 lets the system pick a free port, which is why the log reports
        // getLocalPort().
        try {
            serverPort = new Integer( jTextFieldServerPort.getText() ).intValue();
        } catch( NumberFormatException e ) {
            printlnServerStatus( "Invalid server port." );
            return;
        }

        try {
            // On failure isServing and the button stay unchanged, so the next press tries Start
            // again.
            serverSocket = new ServerSocket( serverPort );
            printlnServerStatus( "Created server socket. Port = " + serverSocket.getLocalPort() );
        } catch( IOException e ) {
            printlnServerStatus("Couldn't create server socket.");
            return;
        }

        serverThread = new Thread() {
            public void run() {
                // The loop ends as soon as one client is accepted, so each Start serves a single
                // connection. A failed accept is logged and retried, unless stopServer interrupted
                // this thread and closed the server socket. stopServer resets clientSocket to null
                // so the next Start can accept again.
                while( clientSocket == null ) {
                    try {
                        clientSocket = serverSocket.accept();
                        printlnServerStatus( "Accepted a client. Address = "
                                                 + clientSocket.getInetAddress().getHostAddress()
                                                 + ", Port = "
                                                 + clientSocket.getPort() );
                    } catch( IOException e ) {
                        if( isInterrupted() ) {
                            return;
                        }
                        printlnServerStatus( "Couldn't accept a client." );
                    }
                }

                try {
                    // sessionProc is a Thread but runs here as the Runnable of a new thread; if
                    // its constructor cannot get the socket streams, the exception is dropped and
                    // no session starts.
                    new Thread( new sessionProc( JavaServerFrame.this, clientSocket ) ).start();
                } catch( IOException e ) {
                }

                try {
                    // After this pause run ends, so once a client is accepted serverThread is no
                    // longer alive and stopServer skips the interrupt.
                    Thread.sleep(10);
                } catch(InterruptedException e) {
                }
            }
        };

        if( serverThread == null ) {
            printlnServerStatus( "Couldn't create server thread." );
            return;
        }

        serverThread.start();
        // The button and isServing change only after the thread starts, so an early return above
        // leaves the frame in its Start state.
        jButtonStartStopServer.setText( "Stop" );
        isServing = true;
    }

    public void stopServer() {
        // Closing the client socket first makes the session's blocked read fail, which ends that
        // session.
        if( clientSocket != null ) {
            try {
                clientSocket.close();
            } catch( IOException e ) {
            }
            clientSocket = null;
        }

        // The interrupt is set before the server socket is closed below, so when the blocked
        // accept fails on that close, isInterrupted is already true and the thread returns instead
        // of logging and retrying.
        if( serverThread != null ) {
            if( serverThread.isAlive() ) {
                serverThread.interrupt();
            }
            serverThread = null;
        }

        if( serverSocket != null ) {
            try {
                serverSocket.close();
                printlnServerStatus( "Closed server socket." );
            } catch( IOException ee ) {
            }
            // Cleared so a later Start builds a new socket, possibly on another port.
            serverSocket = null;
        }

        jButtonStartStopServer.setText( "Start" );
        isServing = false;
    }

    public void jButtonStartStopServerActionPerformed(ActionEvent e) {
        if( isServing )
            stopServer();
        else
            startServer();
    }

    public void jButtonClearServerStatusActionPerformed(ActionEvent e) {
        // Empties the log entirely, including the initial title text.
        jTextAreaServerStatus.setText( "" );
    }


    /**
     * Serves one accepted connection: each line read from the client is logged, upper-cased,
     * written back with a CRLF ending and logged again, until the stream ends or the socket is
     * closed.
     */
    static class sessionProc extends Thread {

        private final JavaServerFrame frame;

        Socket client = null;

        InputStream inStream = null;
        BufferedReader serverInputReader = null;

        OutputStream outStream = null;

        /**
         * Both socket streams are obtained here, so a failure to get them surfaces as this
         * constructor's IOException rather than inside run.
         */
        public sessionProc( JavaServerFrame frame, Socket session ) throws IOException {
            this.frame = frame;
            this.client = session;
            this.inStream = null;
            this.serverInputReader = null;
            this.outStream = null;

            this.inStream = client.getInputStream();
            this.serverInputReader = new BufferedReader( new InputStreamReader( inStream ) );
            this.outStream = client.getOutputStream();
        }

        public void run() {
            String outdata = null;
            String srcstr = "";
            String destStr = null;

            while( true ) {
                // The session waits in a read of one character ahead, then steps back to it. End
                // of stream (the client closed) or an IOException (Stop closed the socket) closes
                // the socket and ends the session.
                int ahead = -1;
                try {
                    // mark(1) allows exactly one character to be read and then reset, so the
                    // peeked character is not lost to the readLine below.
                    serverInputReader.mark( 1 );
                    ahead = serverInputReader.read();
                    serverInputReader.reset();
                } catch( IOException e ) { }

                if( ahead == -1 ) {
                    try {
                        client.close();
                    } catch( IOException e ) {
                    }
                    return;
                }

                try {
                    // Lines are read only while the reader reports input ready; once it does not,
                    // control returns to the blocking read ahead instead of spinning.
                    while( serverInputReader.ready() ) {
                        try {
                            // readLine strips the line terminator and waits for the rest if only
                            // part of a line has arrived.
                            srcstr = serverInputReader.readLine();
                        } catch( IOException e ) {
                            frame.printlnServerStatus( "Couldn't read line." );
                            continue;
                        }

                        // A null from readLine means end of stream. The session waits 10 ms and
                        // goes back to the read ahead, which ends it.
                        if( srcstr == null ) {
                            try {
                                Thread.sleep(10);
                            } catch( InterruptedException e ) {
                                // An interrupt leaves this inner loop and goes back to the read
                                // ahead rather than ending the session.
                                break;
                            }
                            continue;
                        }

                        frame.printlnServerStatus( "<RCV> " + srcstr );

                        //// 로직 추가 부분 ////
                        destStr = srcstr.toUpperCase();
                        /////////////////////

                        outdata = new String( destStr + "\r\n" );
                        if( outdata == null ) {
                            try {
                                Thread.sleep(10);
                            } catch( InterruptedException ee ) {
                                break;
                            }
                            continue;
                        }

                        try {
                            // getBytes encodes with the platform default charset, so the client
                            // receives the reply in that encoding.
                            outStream.write( outdata.getBytes() );
                            outStream.flush();
                        } catch( IOException e ) {
                            frame.printlnServerStatus( "Couldn't write" );
                            continue;
                        }

                        // outdata is logged with its CRLF ending still attached.
                        frame.printlnServerStatus( "<SND> " + outdata );
                    }
                } catch( IOException e ) { }
            }
        }
    }
}
