package com.teltario.wifip2p.networkgrouping;

/**
 * What the camera app asks of the grouping service once it has bound it.
 */
interface NetworkGroupingInterface {
    void sendFile(String filePath, String fileName);
    List queryMemberList();
    String isJoinGroup();
    void removeGroup();
    boolean isGroupOwner();
    void setDownloadLocation(String location);
    int getUnreadPhotoCount();
    void clearUnreadPhotoCount();
}
