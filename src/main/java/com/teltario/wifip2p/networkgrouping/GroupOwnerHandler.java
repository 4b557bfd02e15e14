/*
 * Runs the group-owner side of a file-sharing group. This Handler processes control messages on
 * its looper. A server thread accepts client sockets and starts one reader thread per client, and
 * each reader starts a writer thread once its client sends device info. Four parallel lists,
 * indexed by member slot, hold each member's name, IP, address and threads, with slot 0 reserved
 * for the owner. Files received from clients, or queued locally through SEND_FILE, are appended to
 * a shared file list that each writer walks in order, skipping files whose origin address equals
 * its own client's. Member changes go to the service handler and to every connected client's send
 * queue.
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
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GroupOwnerHandler extends Handler {
    private static final String TAG="GroupOwnerHandler";
    /**
     * True only on userdebug build types; it gates the logs that print client IPs, data types and
     * file names.
     */
    private static final boolean DBG= Build.TYPE.equals("userdebug");
    public static final int START_SERVER = 0;
    public static final int UPDATE_MEMBERLIST = 1;
    public static final int SEND_FILE = 2;
    public static final int SET_DOWNLOAD_LOCATION = 3;
    public static final int CLIENT_LEAVE = 4;
    public static final int STOP_SERVER = -1;
    /**
     * Set by STOP_SERVER and cleared by START_SERVER. Other threads read it to decide whether to
     * report CLIENT_STOP and whether a closed server socket should be rebuilt.
     */
    private boolean mIsServerStop = false;
    private boolean mIsMemberUpdate = false;
    private ServerThread mServerThread;
    /**
     * Slot i in each of these five lists refers to the same member. Slots are nulled rather than
     * removed when a client leaves, so the indexes held by running threads stay valid and a
     * reconnect from a known IP can reuse its slot.
     */
    private ArrayList<String> mMemberNameList = null;
    private ArrayList<String> mMemberAddressList = null;
    private ArrayList<String> mMemberIpList = null;
    private ArrayList<OutputThread> mClientOutputList = null;
    private ArrayList<MultiClientThread> mClientInputList = null;
    private ServerSocket mServerSocket;
    private NetworkGroupingService.ServiceHandler mServiceHandler;
    public static final int BUFFER_SIZE=16*1024;

    private static final int PORT = 12045;
    /**
     * Recorded as the owner's IP in slot 0, so a connection from this address finds index 0 in the
     * IP list.
     */
    private static final String GO_IP="192.168.49.1";

    /**
     * Fallback folder used when the configured download folder cannot be created or a file in it
     * cannot be opened.
     */
    private static final String DEFAULT_PATH = Environment.getExternalStorageDirectory().toString() + "/DCIM/Camera";
    private String mDownloadLocation = DEFAULT_PATH;

    /**
     * Each entry is {name, full path, origin address}. Reader threads and the looper append
     * entries while writer threads read them, so the list is synchronized. The shown code only
     * appends, so an index stays a stable cursor into it.
     */
    private List<String[]> mFileList = null;

    /**
     * Seeds slot 0 with the owner and publishes the list at once. No writer exists yet, so only
     * the service handler receives this first update.
     */
    GroupOwnerHandler(NetworkGroupingService.ServiceHandler serviceHandler, Looper looper, String deviceName, String downloadPath){
        super(looper);
        mDownloadLocation=downloadPath;
        mClientOutputList = new ArrayList<OutputThread>();
        mMemberNameList = new ArrayList<String>();
        mMemberIpList = new ArrayList<String>();
        mMemberAddressList = new ArrayList<String>();
        mClientInputList = new ArrayList<MultiClientThread>();
        mFileList = Collections.synchronizedList(new ArrayList<String[]>());
        mServiceHandler = serviceHandler;

        //this needs to be the first element in the list
        mMemberNameList.add(deviceName);
        mMemberIpList.add(GO_IP);
        mMemberAddressList.add("");

        // Null thread placeholders for the owner keep all five lists the same length, so slot
        // indexes line up across them.
        mClientOutputList.add(null);
        mClientInputList.add(null);
        updateMemberList();
    }

    @Override
    public void handleMessage(Message msg) {
        // Runs on the looper passed to the constructor. Worker threads post UPDATE_MEMBERLIST here
        // so that broadcasts happen on this thread.
        switch (msg.what) {
            case START_SERVER:
                Log.d(TAG, "start service");
                mIsServerStop = false;
                // Repeated START_SERVER messages reuse a running server thread instead of binding
                // a second socket.
                if (mServerThread == null) {
                    mServerThread = new ServerThread();
                    mServerThread.start();
                }
                break;

            case STOP_SERVER:
                mIsServerStop = true;
                if (mServerThread != null) {
                    Log.d(TAG, "stop service");
                    // MSG_LEAVE is queued to every writer; a writer interrupts itself after
                    // sending it, so each client is told before its connection ends.
                    DataPackage sendData = new DataPackage(DataPackage.MSG_LEAVE);
                    for (int i = 0; i < mClientOutputList.size(); ++i) {
                        if (mClientOutputList.get(i) != null)
                            mClientOutputList.get(i).putData(sendData);
                    }
                    //trick for the blocking server-socket call
                    mServerThread.stopServer();
                    // The interrupt flag makes the accept loop exit after the closed socket
                    // throws. Because mIsServerStop is already true, the catch block keeps this
                    // closed socket instead of rebuilding it.
                    mServerThread.interrupt();
                    mServerThread = null;
                }
                break;

            case UPDATE_MEMBERLIST:
                Log.d(TAG,"memberlist updated");
                mIsMemberUpdate = true;
                updateMemberList();
                break;

            case SEND_FILE:
                Log.d(TAG, "receiver send file request");
                // A locally queued file has an empty origin address, so only a writer whose client
                // also reported an empty address skips it.
                String[] fileInfo = {msg.getData().getString("name"), msg.getData().getString("path"), ""};
                mFileList.add(fileInfo);
                Log.d(TAG, "add to file list");
                break;

            case SET_DOWNLOAD_LOCATION:
                // Only affects files whose FILE_NAME package arrives after this; a transfer
                // already in progress keeps its open stream.
                mDownloadLocation = msg.getData().getString("path");
                break;

            case CLIENT_LEAVE:
                String clientAddress = msg.getData().getString("address");
                // Closing the reader's socket makes its blocking readObject fail, and its exit
                // path then stops the writer and clears the slot.
                if (mMemberAddressList != null && clientAddress != null) {
                    if (DBG) Log.d(TAG, "client leave:" + clientAddress);
                    for (int i = 0; i < mMemberAddressList.size(); ++i) {
                        // Address entries are null for slots that connected but have not yet sent
                        // device info. The loop does not stop at the first match, so every slot
                        // with this address is closed.
                        if (mMemberAddressList.get(i) != null && mMemberAddressList.get(i).compareTo(clientAddress) == 0 && mClientInputList.get(i) != null) {
                            mClientInputList.get(i).closeSocket();
                        }
                    }
                }
                break;
        }
    }

    /**update memberlist**/
    private void updateMemberList(){

        Bundle data = new Bundle();

        data.putStringArrayList("member name list", mMemberNameList);
        data.putStringArrayList("member ip list", mMemberIpList);
        data.putStringArrayList("member address list", mMemberAddressList);
        Message msg = new Message();
        msg.what = NetworkGroupingService.ServiceHandler.MEMBERLIST_UPDATE;
        msg.setData(data);
        mServiceHandler.sendMessage(msg);

        DataPackage sendData = new DataPackage();
        // The clones are taken once and shared by every queue, so later edits to the member lists
        // do not change the package already queued.
        sendData.setMemberList(((ArrayList) mMemberNameList.clone()), ((ArrayList) mMemberIpList.clone()));
        // Only slots with a writer, meaning clients that have sent device info, receive the list.
        for (int i = 0; i < mClientOutputList.size(); ++i) {
            if (mClientOutputList.get(i) != null)
                mClientOutputList.get(i).putData(sendData);
        }
    }

    class ServerThread extends Thread {
        /**
         * Closing the socket makes a blocked accept throw. This method is called from the looper
         * on stop and from run's catch block before a rebuild.
         */
        public void stopServer() {
            try {
                mServerSocket.close();
                Log.d(TAG, "close server socket");
            } catch (IOException e) {
                Log.e(TAG, "close server socket failed...");
                e.printStackTrace();
            }
            Log.e(TAG, "is interrupted?" + Thread.currentThread().isInterrupted());
        }

        @Override
        public void run() {
            Log.d(TAG, "server socket thread start");
            // The first pass creates and binds the socket; later passes block in accept. Address
            // reuse is set before binding, so the port can be bound again soon after an earlier
            // socket on it closed.
            while (!Thread.currentThread().isInterrupted()) {
                Log.e(TAG, "is interrupted?" + Thread.currentThread().isInterrupted());
                try {
                    if (mServerSocket == null) {
                        mServerSocket = new ServerSocket();
                        mServerSocket.setReuseAddress(true);
                        mServerSocket.bind(new InetSocketAddress(PORT));
                    } else {
                        Socket clientSocket = mServerSocket.accept();
                        if (clientSocket != null) {
                            String ip = clientSocket.getInetAddress().getHostAddress();
                            if (DBG) Log.d(TAG, "socket connect, client ip = " + ip);
                            // A known IP reuses its slot. An unknown one appends a slot whose
                            // index is the old size: with the owner plus two clients the size is
                            // 3, so the new reader gets index 3 and each list grows to 4 entries.
                            int index = mMemberIpList.indexOf(ip);
                            if (index == -1) {
                                MultiClientThread cliThread = new MultiClientThread(clientSocket, mMemberNameList.size());
                                mClientInputList.add(cliThread);
                                // Placeholders that DEVICE_INFO fills in once the client
                                // identifies itself.
                                mMemberNameList.add(null);
                                mMemberIpList.add(null);
                                mMemberAddressList.add(null);
                                mClientOutputList.add(null);
                                cliThread.start();
                            } else {
                                MultiClientThread cliThread = new MultiClientThread(clientSocket, index);
                                cliThread.start();
                                mClientInputList.set(index, cliThread);
                            }
                            Log.d(TAG, "accept");
                        }
                    }
                } catch (IOException e) {
                    Log.d(TAG, "IOException");
                    e.printStackTrace();
                    // a socket that failed to bind, or that an earlier stop closed, makes way for a new one
                    if (mServerSocket != null && (!mServerSocket.isBound() || (mServerSocket.isClosed() && !mIsServerStop))) {
                        // Closing and discarding the socket lets the next pass create and bind a
                        // fresh one. After a stop followed by a restart, the old closed socket
                        // throws here and is replaced.
                        stopServer();
                        mServerSocket = null;
                    }
                }
            }
            // CLIENT_STOP is reported only when the loop ended because a stop was requested.
            if (mIsServerStop)mServiceHandler.sendEmptyMessage(NetworkGroupingService.ServiceHandler.CLIENT_STOP);

            Log.d(TAG, "server socket thread close");
        }
    }

    class MultiClientThread extends Thread {
        private boolean isMemberListUpdate = false;
        private Socket mClientSocket;
        private int mIndex;

        MultiClientThread(Socket clientSocket, int i) {
            Log.d(TAG, "socket connect, create new thread");
            mClientSocket = clientSocket;
            mIndex = i;
        }

        /**
         * Called on the looper for CLIENT_LEAVE. It clears the name and threads but keeps the IP
         * and address, so a reconnect from the same IP reuses this slot. The reader's own exit
         * path then repeats the same clearing.
         */
        public void closeSocket() {
            try {
                mClientSocket.close();
                Log.d(TAG, "close socket: " + mIndex);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (mClientOutputList.get(mIndex) != null) {
                mClientOutputList.get(mIndex).interrupt();
            }
            mClientOutputList.set(mIndex, null);
            mClientInputList.set(mIndex, null);
            mMemberNameList.set(mIndex, null);
            sendEmptyMessage(UPDATE_MEMBERLIST);
        }

        public void notifyMemberListUpdate() {
            Log.d(TAG, "notifyMemberListUpdate");
            isMemberListUpdate = true;
        }

        @Override
        public void run() {
            String clientIP;
            ObjectInputStream input;
            DataPackage inputData;

            Log.d(TAG, "input thread start: "+mIndex);
            String targetFile = null;

            FileOutputStream out = null;
            try {
                clientIP = mClientSocket.getInetAddress().getHostAddress();
                // Building the ObjectInputStream blocks until the client's stream header arrives.
                input = new ObjectInputStream(mClientSocket.getInputStream());
                Log.d(TAG, "got inputstream");
                if (DBG) Log.d(TAG, "socket connect, client ip = " + clientIP);
                // A closed socket or a failed read ends this loop by exception, which leads to the
                // cleanup below.
                while (!Thread.currentThread().isInterrupted()) {
                    inputData = (DataPackage)input.readObject();
                    if (DBG) Log.d(TAG,"data type"+inputData.getData(DataPackage.DATA_TYPE));
                    switch ((int)inputData.getData(DataPackage.DATA_TYPE)){
                        case DataPackage.DEVICE_INFO:
                            if (DBG) Log.d(TAG, "socket connect, client ip = " + clientIP);
                            // Field 0 is the member name and field 1 its address. The optional
                            // field 2 is the index of the last file the client has received.
                            String[] memberInfo = (String[]) inputData.getData(DataPackage.DEVICE_INFO);
                            OutputThread outputThread = new OutputThread(mIndex, mClientSocket);
                            // the client reports the last file index it received
                            int fileIndex = -1;
                            if (memberInfo.length > 2 && memberInfo[2] != null) {
                                // A report of 4 resumes sending at file 5. With no report, -1
                                // makes setFileIndex start at the current end of the list, so the
                                // client receives only files added after it joins.
                                fileIndex = Integer.valueOf(memberInfo[2]) + 1;
                            }
                            Log.d(TAG, "file index:" + fileIndex);
                            outputThread.setFileIndex(fileIndex);
                            // The slot is filled before the writer starts, so the writer reads its
                            // own client's address for the origin check.
                            mClientOutputList.set(mIndex, outputThread);
                            mMemberNameList.set(mIndex, memberInfo[0]);
                            mMemberAddressList.set(mIndex, memberInfo[1]);
                            mMemberIpList.set(mIndex, clientIP);
                            outputThread.start();
                            if (DBG) Log.d(TAG, "receive device info: " + mMemberIpList.get(mIndex));
                            sendEmptyMessage(UPDATE_MEMBERLIST);
                            break;

                        case DataPackage.FILE_NAME:
                            // If the folder still cannot be created, the shared location switches
                            // to DEFAULT_PATH, and later files go there too.
                            File folder = new File(mDownloadLocation);
                            folder.mkdirs();
                            if (!folder.exists()){
                                Log.e(TAG,"download directory does not exist, change to default location");
                                mDownloadLocation = DEFAULT_PATH;
                                new File(mDownloadLocation).mkdirs();
                            }
                            targetFile = mDownloadLocation + File.separator;
                            String fileName = (String) inputData.getData(DataPackage.FILE_NAME);
                            // getName strips any directory part, so the file lands directly in the
                            // download folder. A null name becomes empty and is dropped at the
                            // length check.
                            fileName = fileName == null ? "" : new File(fileName).getName();
                            long fileSize = (long) inputData.getData(DataPackage.FILE_SIZE);
                            StatFs download = new StatFs(mDownloadLocation);
                            if(DBG) Log.d(TAG,"file size: "+fileSize+", available space: "+download.getAvailableBytes());
                            // Breaking here reads no content. The following RAW_DATA and FILE_END
                            // packages then reach the outer switch, which has no case for them, so
                            // they are read and discarded. The same happens after the empty-name
                            // break below.
                            if (download.getAvailableBytes() < fileSize) {
                                Log.e(TAG, "insufficient storage");
                                mServiceHandler.sendEmptyMessage(NetworkGroupingService.ServiceHandler.INSUFFICIENT_STORAGE);
                                break;
                            }
                            synchronized (this){
                                String fileExt;
                                String fileNameFront;
                                int count=1;
                                if(DBG){
                                    Log.w(TAG,"filename is "+fileName);
                                }
                                if (fileName.length()<=0)break;
                                // Name clashes add a counter before the extension: if "photo.jpg"
                                // exists, "photo(1).jpg" and then "photo(2).jpg" are tried. Only
                                // the last dot counts, and a name with no dot, such as "notes",
                                // becomes "notes(1)".
                                String[] fileNameSplit = fileName.split("[.]");
                                fileExt = fileNameSplit.length > 1 ? "." + fileNameSplit[fileNameSplit.length-1] : "";
                                fileNameFront = fileName.substring(0, fileName.length()-fileExt.length());
                                while(new File(targetFile + fileName).exists()){
                                    fileName = fileNameFront + "(" + count + ")" + fileExt;
                                    count++;
                                }
                            }
                            try {
                                out = new FileOutputStream(targetFile + fileName);
                            } catch (FileNotFoundException e) {
                                Log.d(TAG,"can not open file, try to use default path "+mIndex);
                                //if cant open file, then try to create file in the default location
                                targetFile = DEFAULT_PATH + File.separator;
                                // If the default folder also fails to open, the
                                // FileNotFoundException escapes to the outer IOException handler,
                                // which ends this connection.
                                out = new FileOutputStream(targetFile + fileName);
                                e.printStackTrace();
                            }
                            // A non-null targetFile together with an open stream marks a partial
                            // file that the cleanup below deletes if the connection drops.
                            targetFile = targetFile + fileName;
                            Log.d(TAG, "start receive file: " + mIndex);

                            // read file content packages until the end package arrives
                            int contentType;
                            do {
                                inputData = (DataPackage) input.readObject();
                                contentType = (int) inputData.getData(DataPackage.DATA_TYPE);
                                if (contentType == DataPackage.RAW_DATA) {
                                    long actualSize = (long) inputData.getData(DataPackage.FILE_SIZE);
                                    // Each chunk carries its byte count. A chunk of 500 bytes
                                    // writes 500, while a non-positive count is treated as a full
                                    // 16 KiB buffer.
                                    if (actualSize <= 0){
                                        actualSize = BUFFER_SIZE;
                                    }
                                    out.write((byte[]) inputData.getData(DataPackage.RAW_DATA), 0, (int) actualSize);
                                }
                            } while (contentType != DataPackage.FILE_END);

                            Log.d(TAG, "receive file finished: " + mIndex);
                            out.flush();
                            out.close();

                            Bundle data = new Bundle();

                            data.putString("name", fileName);
                            // The path sent is the folder part, including its trailing separator.
                            data.putString("path", targetFile.substring(0, targetFile.length()-fileName.length()));
                            Message msg = new Message();
                            msg.what = NetworkGroupingService.ServiceHandler.FILE_RECEIVED;
                            msg.setData(data);
                            mServiceHandler.sendMessage(msg);

                            // Clearing both marks the file complete, so the cleanup will not
                            // delete it.
                            out = null;
                            // The origin address is recorded so this client's own writer skips the
                            // file while every other writer sends it.
                            String[] fileInfo = {fileName, targetFile, mMemberAddressList.get(mIndex)};
                            mFileList.add(fileInfo);
                            targetFile=null;
                            break;
                    }
                }

            } catch (StreamCorruptedException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
            // Runs however the loop ended, closing the socket and, if a transfer was cut off, the
            // partial file.
            try {
                mClientSocket.close();
                Log.d(TAG, "close server socket: " + mIndex);
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (out != null && targetFile != null) {
                if (DBG) Log.d(TAG, "delete unfinished file: " + targetFile);
                try {
                    out.close();
                } catch (IOException e) { e.printStackTrace(); }
                new File(targetFile).delete();
            }

            // Stops the paired writer and frees the slot's threads and name, keeping the IP and
            // address for reuse on reconnect.
            if (mClientOutputList.get(mIndex) != null) {
                mClientOutputList.get(mIndex).interrupt();
            }
            mClientOutputList.set(mIndex, null);
            mClientInputList.set(mIndex, null);
            mMemberNameList.set(mIndex, null);

            sendEmptyMessage(UPDATE_MEMBERLIST);
            Log.d(TAG, "input thread close: "+mIndex);
        }
    }

    /**
     * Sends everything that goes to one client. Queued control packages are sent first, then at
     * most one file from the shared list per pass, starting at the client's cursor.
     */
    class OutputThread extends Thread {
        private Socket mSocket = null;
        private ObjectOutputStream mOutput = null;
        private List<DataPackage> mDataQueue = null;
        private int mIndex = -1;
        private int mFileIndex = -1;

        OutputThread(int index, Socket socket) {
            mSocket = socket;
            mIndex = index;
            try {
                mOutput = new ObjectOutputStream(socket.getOutputStream());
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Synchronized because putData is called from the looper while this thread drains the
            // queue.
            mDataQueue = Collections.synchronizedList(new ArrayList<DataPackage>());
        }

        public void putData(DataPackage data) {
            mDataQueue.add(data);
        }

        public void setFileIndex(int i) {
            // A value equal to the list size is accepted and means that nothing is pending yet;
            // anything out of range also lands there.
            if (i >= 0 && i <= mFileList.size()) {
                mFileIndex = i;
            } else {
                mFileIndex = mFileList.size();
            }
        }

        @Override
        public void run() {
            Log.d(TAG, "output thread start: "+mIndex);
            try {
                while (!Thread.currentThread().isInterrupted()) {
                    // A package is removed only after it is written. Once MSG_LEAVE is sent the
                    // flag is set, but this inner loop ignores the flag, so anything still queued
                    // goes out first.
                    while (mDataQueue.size() > 0) {
                        DataPackage data = mDataQueue.get(0);
                        if (DBG) Log.d(TAG, mIndex + ": send data " + data.getData(DataPackage.DATA_TYPE));
                        mOutput.writeObject(data);
                        mDataQueue.remove(0);
                        if ((Integer)data.getData(DataPackage.DATA_TYPE) == DataPackage.MSG_LEAVE)
                            Thread.currentThread().interrupt();
                    }
                    // Sending one file per pass lets packages queued during a long backlog go out
                    // between files.
                    if (mFileList.size() > 0 && mFileIndex >= 0 && mFileIndex < mFileList.size()) {
                        Log.d(TAG, "prepare to send file " + mFileIndex + " : "+mIndex);
                        // A file received from the client at address A is not sent back to A, but
                        // the cursor still advances past it.
                        if(mFileList.get(mFileIndex)[2].compareTo(mMemberAddressList.get(mIndex))!=0){
                            File f = new File(mFileList.get(mFileIndex)[1]);
                            long fileSize = f.length();
                            DataPackage fileHeader = new DataPackage(mFileList.get(mFileIndex)[0], fileSize);
                            mOutput.writeObject(fileHeader);
                            if (DBG)
                                Log.d(TAG, "start send file: " + mFileList.get(mFileIndex)[0] + ", size: " + fileSize);
                            try (FileInputStream file = new FileInputStream(mFileList.get(mFileIndex)[1])) {
                                byte[] buffer = new byte[BUFFER_SIZE];
                                while (true) {
                                    int size = file.read(buffer);
                                    if (size == -1) break;
                                    // The buffer is reused, so reset after each write makes the
                                    // stream send its current bytes again instead of a
                                    // back-reference to the first array written.
                                    DataPackage content = new DataPackage(null, size);
                                    content.setData(buffer);
                                    mOutput.writeObject(content);
                                    mOutput.flush();
                                    mOutput.reset();
                                }
                            }
                            // Carries this file's index. The third DEVICE_INFO field is read as
                            // this number, so a reconnect that reports it resumes at the next
                            // file.
                            DataPackage endPackage = new DataPackage(DataPackage.FILE_END, Integer.toString(mFileIndex));
                            mOutput.writeObject(endPackage);
                            mOutput.flush();
                        }
                        Log.d(TAG, "send file finished: " + mIndex);
                        mFileIndex++;
                    }
                    // Sleeps one second only while both the shared file list and this queue are
                    // empty.
                    if (mFileList.size() == 0 && mDataQueue.size() == 0) {
                        try {
                            sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            interrupt(); // sleep cleared the flag that ends the loop
                        }
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                Log.d(TAG, "send data failed");
                e.printStackTrace();
            }
            try {
                mSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Frees the slot whether sending failed or MSG_LEAVE was sent; the reader's exit path
            // may clear the same entries again.
            mClientOutputList.set(mIndex, null);
            mClientInputList.set(mIndex, null);
            mMemberNameList.set(mIndex, null);

            sendEmptyMessage(UPDATE_MEMBERLIST);

            // Besides the update posted to the looper, the current lists are also sent straight to
            // the service handler from this thread.
            Bundle data = new Bundle();
            data.putStringArrayList("member name list", mMemberNameList);
            data.putStringArrayList("member ip list", mMemberIpList);
            data.putStringArrayList("member address list", mMemberAddressList);
            Message msg = new Message();
            msg.what = NetworkGroupingService.ServiceHandler.MEMBERLIST_UPDATE;
            msg.setData(data);
            mServiceHandler.sendMessage(msg);

            // Each writer that exits while a stop is set reports CLIENT_STOP, so the service can
            // receive it once per client plus once from the server thread.
            if (mIsServerStop)mServiceHandler.sendEmptyMessage(NetworkGroupingService.ServiceHandler.CLIENT_STOP);
            Log.d(TAG, "output thread close: " + mIndex);

        }
    }
}
