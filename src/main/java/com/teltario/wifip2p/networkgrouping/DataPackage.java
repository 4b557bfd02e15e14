/*
 * Carries one unit of the group protocol over Java serialization: a type code plus the fields that
 * code uses, such as device names, member and IP lists, message or file-name text, a file size or
 * a byte chunk. Each constructor and setter sets the type along with its field, so the last one
 * called decides the type while fields set earlier stay. getData picks a field by a key that is
 * usually one of the type codes.
 */
package com.teltario.wifip2p.networkgrouping;

import java.io.Serializable;
import java.util.ArrayList;

public class DataPackage implements Serializable {

    /**
     * Data type
     */
    private int mDataType;
    /**
     * Not a package type; it is the getData key for reading the type code itself.
     */
    public static final int DATA_TYPE = 99;
    public static final int DEVICE_INFO = 0;
    public static final int MEMBER_INFO = 1;
    public static final int MESSAGE = 2;
    public static final int RAW_DATA = 3;
    public static final int FILE_NAME = 4;
    public static final int FILE_END = 5;
    public static final int MSG_LEAVE = 6;
    public static final int FILE_SIZE = 7;
    /**
     * getData key for the IP list that setMemberList stores beside the member names.
     */
    public static final int IP_INFO = -1;

    /**
     *  Data object
     */
    private ArrayList<String> mMemberList;
    private String[] mDeviceName;
    private String mMessage;
    private byte[] mInputBuffer = null;
    private long mFileSize;
    private ArrayList<String> mMemberIpList;

    public DataPackage() {

    }

    public DataPackage(int data_type) {
        mDataType = data_type;
    }

    public DataPackage(int data_type, String msg) {
        mDataType = data_type;
        mMessage = msg;
    }

    /**
     * Builds a file-name header. The sender also calls this with a null name and a chunk length
     * and then calls setData, which switches the type to RAW_DATA but keeps that length here as
     * the count of valid bytes.
     */
    public DataPackage(String msg, long fileSize) {
        mDataType = FILE_NAME;
        mMessage = msg;
        mFileSize = fileSize;
    }

    public DataPackage(byte[] input) {
        mDataType = RAW_DATA;
        mInputBuffer = input;
    }

    /**
     * set member list info to data package
     */
    public void setMemberList(ArrayList memberList, ArrayList ipList) {
        // Both lists are stored by reference; the IP list is read back with the IP_INFO key.
        mDataType = MEMBER_INFO;
        mMemberList = memberList;
        mMemberIpList = ipList;
    }

    /**
     * set device name string to data package
     */
    public void setDeviceName(String[] name) {
        mDataType = DEVICE_INFO;
        mDeviceName = name;
    }

    /**
     * set text message to data package
     */
    public void setMessage(String msg) {
        mDataType = MESSAGE;
        mMessage = msg;
    }

    /**
     * set file data to data package
     */
    public void setData(byte[] input) {
        mDataType = RAW_DATA;
        mInputBuffer = input;
    }

    /**
     * retrieve data from data package
     */
    public Object getData(int type) {
        // The field comes back boxed as an Object, so callers cast it. MESSAGE and FILE_NAME
        // return the same text, and DATA_TYPE or any unknown key returns the type code as an
        // Integer. Example: a 16384-byte chunk package gives RAW_DATA for DATA_TYPE and 16384L for
        // FILE_SIZE.
        Object result = null;

        switch (type) {
            case DATA_TYPE:
                result = mDataType;
                break;
            case DEVICE_INFO:
                result = mDeviceName;
                break;
            case MEMBER_INFO:
                result = mMemberList;
                break;
            case RAW_DATA:
                result = mInputBuffer;
                break;
            case MESSAGE:
                result = mMessage;
                break;
            case FILE_NAME:
                result = mMessage;
                break;
            case FILE_SIZE:
                result = mFileSize;
                break;
             case IP_INFO:
                result = mMemberIpList;
                break;
            default:
                result = mDataType;
                break;
        }

        return result;

    }
}
