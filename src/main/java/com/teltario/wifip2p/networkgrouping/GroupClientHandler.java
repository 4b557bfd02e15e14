/*
 * Runs the client side of a group connection: a Handler on the given looper takes commands from
 * the service, and two threads share one socket to the group owner. CONNECT_GO starts
 * ClientThread, which connects, starts InputThread on the same socket, and writes the device-info
 * package. It then sends queued files, each as a file-name header, raw chunks and a file-end
 * marker. InputThread reads packages from the owner, passes member lists to the service, saves
 * incoming files under the download location and reacts to leave messages. STOP_CONNECT, or a
 * leave from the owner, makes ClientThread send a leave package and close the socket, which ends
 * both threads; each thread reports CLIENT_STOP to the service when it finishes.
 */
package com.teltario.wifip2p.networkgrouping;

import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This class responsible to handle Group Client
 */
public class GroupClientHandler extends Handler {

    /**
     * Message codes for handleMessage; STOP_CONNECT expects CONNECT_GO to have created the client
     * thread first.
     */
    public static final int STOP_CONNECT = -1;
    public static final int CONNECT_GO = 1;
    public static final int SEND_FILE = 2;
    public static final int SET_DOWNLOAD_LOCATION = 3;


    public static final int KEEP_ALIVE_TIMEOUT = 5 * 1000; // 5 seconds
    /**
     * Chunk size for reading files to send, and the write length used when a received chunk
     * carries no positive length.
     */
    public static final int BUFFER_SIZE = 1024 * 16; // 16KBytes

    private ClientThread mClientThread = null;
    private NetworkGroupingService.ServiceHandler mServiceHandler = null;
    /**
     * Latest member names and IPs from the owner, replaced on the input thread by each MEMBER_INFO
     * package.
     */
    private ArrayList<String> mMemberNameList = null;
    private ArrayList<String> mMemberIpList = null;
    private List<String[]> mFileList = null;

    private static final String DEFAULT_PATH = Environment.getExternalStorageDirectory().toString()
                                                   + "/DCIM/Camera";
    /**
     * Where received files are saved; SET_DOWNLOAD_LOCATION changes it for later files, and the
     * input thread resets it to DEFAULT_PATH when the directory cannot be created.
     */
    private String mDownloadLocation = DEFAULT_PATH;

    /**
     * The group owner's address that the client connects to, together with PORT. The system
     * property networkgrouping.go.ip, where set, points the client elsewhere.
     */
    private static final String GO_IP = "192.168.49.1";
    private static final int PORT = 12045;

    private static final String TAG = "GroupClientHandler";
    /**
     * Limits the detailed per-file logs to userdebug builds.
     */
    private static final boolean DBG = Build.TYPE.equals("userdebug");

    /**
     * Constructor of GroupClientHandler
     */
    public GroupClientHandler(NetworkGroupingService.ServiceHandler serviceHandler, Looper looper
            , String downloadLocation) {
        super(looper);
        mServiceHandler = serviceHandler;
        // Wrapped because the handler thread adds entries while the client thread reads and
        // removes them.
        mFileList = Collections.synchronizedList(new ArrayList<String[]>());
        mDownloadLocation = downloadLocation;
    }

    @Override
    public void handleMessage(Message msg) {

        switch (msg.what) {
            case STOP_CONNECT:
                /**
                 * stop connect to group owner
                 */
                Log.e(TAG, "stop client");
                // Only sets a flag; the client thread sees it on its next loop pass, sends the
                // leave package and closes the socket.
                mClientThread.stopThread();
                break;
            case CONNECT_GO:
                /**
                 * connect to group owner
                 */
                Log.d(TAG, "connect to group owner");
                DataPackage deviceInfo = new DataPackage();
                // The string array under "member" becomes the device-info package that
                // ClientThread writes first; each CONNECT_GO starts a fresh thread with its own
                // socket.
                String[] info = msg.getData().getStringArray("member");
                deviceInfo.setDeviceName(info);

                mClientThread = new ClientThread(deviceInfo);
                mClientThread.start();
                break;
            case SEND_FILE:
                /**
                 * receive send file request from activity, add to file list
                 */
                Log.d(TAG, "receiver send file request");
                String[] fileInfo = new String[2];
                fileInfo[0] = msg.getData().getString("name");
                fileInfo[1] = msg.getData().getString("path");
                // The file list is shared with ClientThread, one call at a time. Entries are {name,
                // path} and are sent in FIFO order.
                mFileList.add(fileInfo);
                Log.d(TAG, "add to file list");
                break;
            case SET_DOWNLOAD_LOCATION:
                // Read by the input thread when the next file header arrives, so a file already
                // being written keeps its path.
                mDownloadLocation = msg.getData().getString("path");
                break;
            default:
                break;
        }
    }

    /**
     * Write output stream, send device info, file to server
     */
    class ClientThread extends Thread {

        private Socket socket = null;
        private DataPackage mData = null;
        /**
         * Volatile because stopThread runs on the handler's looper thread while run() polls the
         * flag on this thread.
         */
        private volatile boolean isStart = false;
        private Timer timer = null;
        private boolean timeout = false;

        private TimerTask keepAlive = new TimerTask() {
            @Override
            public void run() {
            }
        };

        ClientThread(DataPackage data) {
            mData = data;
            isStart = true;
            timer = new Timer();
            // Runs every 5000 ms, starting 5000 ms after construction, and is cancelled when run()
            // ends.
            timer.schedule(keepAlive, KEEP_ALIVE_TIMEOUT, KEEP_ALIVE_TIMEOUT);
        }

        public void stopThread() {
            /**
             * stop clientThread, send leaving message to server
             */
            isStart = false;
        }

        @Override
        public void run() {
            try {
                /**
                 * First connect to ServerSocket
                 */
                Log.d(TAG, "connect to server");
                // A failed connect throws IOException, which skips all sending and goes straight
                // to closing the socket and reporting CLIENT_STOP.
                InetSocketAddress server = new InetSocketAddress(System.getProperty("networkgrouping.go.ip", GO_IP), PORT);
                socket = new Socket();
                socket.connect(server);

                // Started before the ObjectOutputStream is built. The input side's
                // ObjectInputStream constructor blocks reading the owner's stream header, and
                // doing that on another thread lets this one go on to write its own header.
                new InputThread(socket).start();

                Log.d(TAG, "connect server finished");

                /**
                 * Get socket output stream
                 */
                OutputStream out = socket.getOutputStream();
                Log.d(TAG, "got object input stream");
                // The constructor writes the serialization header that the owner's input stream
                // waits for.
                ObjectOutputStream oos = new ObjectOutputStream(out);
                Log.d(TAG, "got ouput stream, start send device info");

                /**
                 * Send device name (DataPackage)
                 */
                oos.writeObject(mData);
                oos.flush();
                Log.d(TAG, "send device info finished");

                while (!Thread.currentThread().isInterrupted()) {

                    // On the leave path, MSG_LEAVE is the last package written before the loop
                    // ends and the socket closes.
                    if (isStart != true) {
                        /** send msg_leave to server **/
                        mData = new DataPackage(DataPackage.MSG_LEAVE);
                        oos.writeObject(mData);
                        oos.flush();
                        break;
                    }

                    // With nothing queued, the loop goes straight back to check the flag and the
                    // queue; a MESSAGE package is written only while timeout is set.
                    if (mFileList.size() == 0) {
                        /** Send Keep_Alive packets only when no data to send **/
                        if (timeout) {
                            /** send keep alive message to server **/
                            mData = new DataPackage(DataPackage.MESSAGE);
                            oos.writeObject(mData);
                            timeout = false;
                        }
                        continue;
                    }

                    Log.d(TAG, "prepare to send file");

                    // The head entry stays in the list until its FILE_END is written, so get(0)
                    // names the same file throughout. A missing path gives length 0, and the open
                    // below then throws FileNotFoundException after the header is already sent.
                    File sendFile = new File(mFileList.get(0)[1]);
                    long fileSize = sendFile.length();

                    /**
                     * Send file info (DataPackage)
                     */
                    mData = new DataPackage(mFileList.get(0)[0], fileSize);
                    // The header carries the name and the size read above; the receiver compares
                    // that size with its free space.
                    oos.writeObject(mData);

                    if (DBG) {
                        Log.d(TAG, "start send file: " + mFileList.get(0)[0]
                              + ", size: " + fileSize);
                    }

                    /**
                     * Open the file to send
                     */
                    try (FileInputStream fileInputStream = new FileInputStream(mFileList.get(0)[1])) {
                        byte[] buffer = new byte[BUFFER_SIZE];

                        /** start send file
                            It sends data in the byte array, BUFFER_SIZE bytes at a time **/
                        while (true) {
                            int length = fileInputStream.read(buffer);
                            if (length == -1) {
                                break;
                            }
                            // The null-name constructor stores the read count, and setData then
                            // sets the type to RAW_DATA, so each chunk carries its valid length
                            // while the whole buffer is sent. Example: a 40000-byte file goes as
                            // chunks with 16384, 16384 and 7232 valid bytes.
                            mData = new DataPackage(null, length);
                            mData.setData(buffer);
                            oos.writeObject(mData);
                            oos.flush();
                            // The same buffer array is written every time. Without reset, the
                            // stream would send a back-reference to the first copy, and the
                            // receiver would see the first chunk again.
                            oos.reset();
                        }
                    }

                    /**
                     * Send end of File info (DataPackage)
                     */
                    mData = new DataPackage(DataPackage.FILE_END);
                    // Reached only after the whole file was read; an IOException while reading
                    // skips this and the removal below, leaving the entry queued.
                    oos.writeObject(mData);
                    oos.flush();

                    mFileList.remove(0);
                    Log.d(TAG, "send file finished");
                }

            } catch (IOException e) {
                // Any connect, read or write failure ends the loop here, so no leave package is
                // sent on this path.
                Log.d(TAG, "1 IOException");
                e.printStackTrace();
            }

            /**
             * Release resources
             */
            Log.d(TAG, "output thread stop");
            // Closing the socket also ends the input thread's blocked read. Both threads then send
            // CLIENT_STOP, so the service can get it more than once per connection.
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            /**
             * ask NetworkGroupingService to release the client connection
             */
            mServiceHandler.sendEmptyMessage(NetworkGroupingService.ServiceHandler.CLIENT_STOP);
            timer.cancel();
            Log.d(TAG, "output thread stop");

        }
    }

    /**
     * Receive file and device info from server
     */
    class InputThread extends Thread {

        private Socket mSocket = null;

        InputThread(Socket socket) {
            mSocket = socket;
        }

        @Override
        public void run() {
            ObjectInputStream ois = null;
            FileOutputStream fos = null;
            DataPackage data = null;
            String fileName = null;
            String basePath = null;
            String path = null;
            String fileFullPath = null;
            long fileSize = 0;

            Log.d(TAG, "input thread start");

            /** Get object inupt stream **/
            while (ois == null) {
                // The constructor blocks until the owner's stream header arrives. If that fails,
                // ois stays null, the read loop is skipped and the thread goes to cleanup.
                try {
                    InputStream in = mSocket.getInputStream();
                    Log.d(TAG, "got socket input stream");
                    // Any class outside these five names makes readObject throw
                    // InvalidClassException, an IOException, which ends the read loop below.
                    ois = new ObjectInputStream(in) {
                        @Override
                        protected Class<?> resolveClass(ObjectStreamClass desc)
                                throws IOException, ClassNotFoundException {
                            String name = desc.getName();
                            if (!DataPackage.class.getName().equals(name)
                                    && !ArrayList.class.getName().equals(name)
                                    && !String.class.getName().equals(name)
                                    && !String[].class.getName().equals(name)
                                    && !byte[].class.getName().equals(name)) {
                                throw new InvalidClassException(name, "unexpected class in stream");
                            }
                            return super.resolveClass(desc);
                        }
                    };
                    Log.d(TAG, "got object input stream");
                } catch (IOException e) {
                    e.printStackTrace();
                    break;
                }
            }

            while (ois != null && !Thread.currentThread().isInterrupted()) {
                try {
                    /**
                     * receieve DataPackage: File Info or Leave Message
                     */
                    data = (DataPackage) ois.readObject();
                    if (DBG) Log.d(TAG, "data type" + data.getData(DataPackage.DATA_TYPE));
                    // The outer loop handles headers and control packages. RAW_DATA or FILE_END
                    // packages arriving here fall to the default case and are dropped, as happens
                    // with the chunks of a file refused for lack of space.
                    switch ((int) data.getData(DataPackage.DATA_TYPE)) {
                        case DataPackage.DEVICE_INFO:
                            Log.e(TAG, "receive device info");
                            break;
                        case DataPackage.MEMBER_INFO:
                            Log.e(TAG, "receive member info");
                            // Both lists come from one package and are forwarded together in a
                            // Bundle.
                            mMemberNameList = (ArrayList) data.getData(DataPackage.MEMBER_INFO);
                            mMemberIpList = (ArrayList) data.getData(DataPackage.IP_INFO);
                            Bundle bdl = new Bundle();
                            bdl.putStringArrayList("member name list", mMemberNameList);
                            bdl.putStringArrayList("member ip list", mMemberIpList);
                            Message msg = new Message();
                            // MEMBERLIST_UPDATE passes the member name and IP lists to the service.
                            msg.what = NetworkGroupingService.ServiceHandler.MEMBERLIST_UPDATE;
                            msg.setData(bdl);
                            mServiceHandler.sendMessage(msg);
                            break;
                        case DataPackage.FILE_NAME:
                            File download_directory = new File(mDownloadLocation);
                            // mkdirs also returns false when the directory already exists, so
                            // exists() decides the fallback; the fallback path is kept for later
                            // files as well.
                            download_directory.mkdirs();
                            if (!download_directory.exists()) {
                                Log.e(TAG, "download directory does not exist, change to default location");
                                mDownloadLocation = DEFAULT_PATH;
                                File targetPathFile = new File(mDownloadLocation);
                                targetPathFile.mkdirs();
                            }
                            basePath = mDownloadLocation + File.separator;
                            fileName = (String) data.getData(DataPackage.FILE_NAME);
                            // Example: a sent name "../x/photo.jpg" becomes "photo.jpg".
                            if (fileName != null) {
                                /** keep only the name so the file stays inside the download directory **/
                                fileName = new File(fileName).getName();
                            }
                            fileSize = (long) data.getData(DataPackage.FILE_SIZE);
                            path = basePath;
                            StatFs statfs = new StatFs(mDownloadLocation);
                            if (DBG) {
                              Log.d(TAG, "file size: " + fileSize + ", available space: " + statfs.getAvailableBytes());
                            }
                            // Refusing here leaves the switch before any file is opened; the
                            // sender's chunks that follow are read and discarded by the default
                            // case.
                            if (statfs.getAvailableBytes() < fileSize) {
                                /** insufficient storage **/
                                Log.e(TAG, "insufficient storage");
                                mServiceHandler.sendEmptyMessage(NetworkGroupingService.ServiceHandler.INSUFFICIENT_STORAGE);
                                break;
                            }
                            synchronized(this) {
                                if (DBG) Log.w(TAG, "filename is " + fileName);
                                if (fileName != null && fileName.length() > 0) {
                                    // The extension is the text after the last dot. A name with no
                                    // dot has none, so "photo" is numbered "photo(1)". Duplicates
                                    // get names like "a(1).jpg" and "a(2).jpg".
                                    String[] inputFileSplit = fileName.split("[.]");
                                    String fileExtend = inputFileSplit.length > 1
                                            ? "." + inputFileSplit[inputFileSplit.length - 1] : "";
                                    String fileNameNoExtend = fileName.substring(0, fileName.length()
                                            - fileExtend.length());
                                    // Counting restarts at 1 for each file. For "a.tar.gz" the
                                    // extension is ".gz" and the base "a.tar", so a duplicate is
                                    // saved as "a.tar(1).gz".
                                    int count = 1;
                                    while ((new File(path + fileName)).exists()) {
                                        fileName = fileNameNoExtend + "(" + count + ")" + fileExtend;
                                        count++;
                                    }
                                } else {
                                    /** no file name, skip this file **/
                                    break;
                                }
                            }
                            try {
                                // If the file cannot be created in the chosen directory, there is
                                // one retry in DEFAULT_PATH; a failure there goes to the
                                // IOException handler and ends the thread.
                                fos = new FileOutputStream(path + fileName);
                            } catch (FileNotFoundException e) {
                                Log.d(TAG, "can not open file, try to use default path ");
                                path = DEFAULT_PATH + File.separator;
                                fos = new FileOutputStream(path + fileName);
                                e.printStackTrace();
                            }
                            // Non-null from here until FILE_END, marking a file in progress so
                            // that cleanup can delete it if the connection drops.
                            fileFullPath = path + fileName;
                            Log.d(TAG, "start receive file");
                            /**
                              * Read file data from server and write to
                              * file
                              **/
                            while (true) {
                                // This inner loop reads packages directly until FILE_END, so any
                                // other package type arriving meanwhile is read and ignored.
                                data = (DataPackage) ois.readObject();
                                if ((int) data.getData(DataPackage.DATA_TYPE) ==
                                       DataPackage.RAW_DATA) {
                                    byte[] buffer = (byte[]) data.getData(DataPackage.RAW_DATA);
                                    // The chunk's valid byte count as set by the sender's read; a
                                    // value of zero or less falls back to writing a full
                                    // BUFFER_SIZE.
                                    long length = (long) data.getData(DataPackage.FILE_SIZE);
                                    if (length <= 0) {
                                        length = BUFFER_SIZE;
                                    }
                                    fos.write(buffer, 0, (int) length);
                                }

                                if ((int) data.getData(DataPackage.DATA_TYPE) ==
                                        DataPackage.FILE_END) {
                                    // The index is the package's message text, null when the
                                    // sender set none, as with this class's own FILE_END packages.
                                    String fileindex = (String) data.getData(DataPackage.MESSAGE);
                                    Log.d(TAG, "receive file finished:" + fileindex);
                                    fos.flush();
                                    fos.close();
                                    // Cleared so that cleanup does not delete a finished file; fos
                                    // still refers to the closed stream.
                                    fileFullPath = null;

                                    Bundle saveFileInfo = new Bundle();
                                    saveFileInfo.putString("name", fileName);
                                    saveFileInfo.putString("path", path);
                                    saveFileInfo.putString("fileindex", fileindex);
                                    Message saveFileMsg = new Message();
                                    // FILE_RECEIVED reports a saved file to the service with its name,
                                    // directory and index.
                                    saveFileMsg.what = NetworkGroupingService.ServiceHandler.FILE_RECEIVED;
                                    saveFileMsg.setData(saveFileInfo);
                                    mServiceHandler.sendMessage(saveFileMsg);

                                    break;
                                }
                            }
                            // Ends the switch for this file; the outer loop then waits for the
                            // next package.
                            break;
                        case DataPackage.MSG_LEAVE:
                            /** receive server's leave message,
                                leave from group immediately **/
                            Log.e(TAG, "receive msg leave");
                            // Makes the client thread write its own leave package and close the
                            // socket.
                            mClientThread.stopThread();
                            Message send_leave_msg = new Message();
                            send_leave_msg.what = NetworkGroupingService.ServiceHandler.CLIENT_STOP;
                            send_leave_msg.arg1 = DataPackage.MSG_LEAVE;
                            mServiceHandler.sendMessage(send_leave_msg);
                            // Ends the read loop after this package, and the thread then notifies
                            // the service with CLIENT_STOP.
                            Thread.currentThread().interrupt();
                            break;
                        default:
                            break;
                    }
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                    break;
                } catch (OptionalDataException e1) {
                    e1.printStackTrace();
                    break;
                } catch (IOException e1) {
                    e1.printStackTrace();
                    break;
                }
            }

            /**
             * Release resources
             */
            try {
                mSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }


            // A finished file has fileFullPath null and is kept, while a partly written one is
            // closed and deleted before CLIENT_STOP is sent.
            if ((fos != null) && (fileFullPath != null)) {
                /** End of transfer file in this client due to connection terminate
                * Remove this file **/
                if (DBG) Log.d(TAG, "delete unfinished file: " + fileFullPath);
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                File deleteFile = new File(fileFullPath);
                deleteFile.delete();
            }

            /**
             * ask NetworkGroupingService to release the client connection
             */
            mServiceHandler.sendEmptyMessage(NetworkGroupingService.ServiceHandler.CLIENT_STOP);
            Log.d(TAG, "input thread stop");
        }
    }
}
