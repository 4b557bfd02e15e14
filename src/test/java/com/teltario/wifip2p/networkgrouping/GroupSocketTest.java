package com.teltario.wifip2p.networkgrouping;

import static com.teltario.wifip2p.networkgrouping.TestHost.connection;
import static com.teltario.wifip2p.networkgrouping.TestHost.connectionChanged;
import static com.teltario.wifip2p.networkgrouping.TestHost.group;
import static com.teltario.wifip2p.networkgrouping.TestHost.idle;
import static com.teltario.wifip2p.networkgrouping.TestHost.tell;
import static com.teltario.wifip2p.networkgrouping.TestHost.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.RemoteException;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.stream.Stream;

/**
 * Members and files over the group socket, and the camera app's API. The group
 * owner and its clients are services of this process, on this machine: one client reaches the
 * owner over IPv4 loopback and the other over IPv6 loopback, so that the owner tells them apart
 * by address as it tells phones apart.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupSocketTest {
    /**
     * System property read for the group owner's IP; join sets it only around the connection
     * change.
     */
    private static final String GO_IP = "networkgrouping.go.ip";
    private static final String OWNER = "02:00:00:00:00:0a";
    private static final String ALICE = "02:00:00:00:00:a1";
    private static final String BOB = "02:00:00:00:00:b0";
    @Rule
    public TemporaryFolder folders = new TemporaryFolder();
    private final List<NetworkGroupingService> clients = new ArrayList<>();
    private final Map<NetworkGroupingService, File> folderOf = new HashMap<>();
    private NetworkGroupingService owner;
    private File photo;

    /**
     * Binding with the camera party action returns the interface the camera app uses.
     */
    private static NetworkGroupingInterface api(NetworkGroupingService service) {
        return NetworkGroupingInterface.Stub.asInterface(
                service.onBind(new Intent("com.teltario.camera.party")));
    }

    /**
     * Registers free space for the folder so the storage check passes. It also sets the device
     * name that appears in member lists, and records the folder for received().
     */
    private void downloads(NetworkGroupingService service, String name) throws Exception {
        File folder = folders.newFolder(name);
        ShadowStatFs.registerStats(folder, 100000, 100000, 100000);
        api(service).setDownloadLocation(folder.getPath());
        TestHost.binder(service).setDeviceName(name);
        folderOf.put(service, folder);
    }

    /**
     * The photo is 40000 bytes from a seeded Random, so every run sends the same content. The
     * owner creates the group "Party" with no password and forms at 2437, and the test waits until
     * its server socket is open.
     */
    @Before
    public void createGroup() throws Exception {
        photo = folders.newFile("a.jpg");
        byte[] bytes = new byte[40000];
        new Random(7).nextBytes(bytes);
        Files.write(photo.toPath(), bytes);
        owner = TestHost.startService();
        downloads(owner, "Owner");
        TestHost.p2pEnabled();
        TestHost.binder(owner).createGroup("Party", null);
        idle();
        connection(true, group(2437));
        TestHost.waitForGroupSocket(true);
    }

    /**
     * Clients leave first. Ending the owner's group then stops the owner's server, and the test
     * waits for each client to stop itself and for the socket to close.
     */
    @After
    public void endGroup() throws Exception {
        for (NetworkGroupingService client : clients) {
            api(client).removeGroup();
        }
        connection(false, null);
        for (NetworkGroupingService client : clients) {
            waitFor("the client stopped", () -> shadowOf(client).isStoppedBySelf());
        }
        TestHost.waitForGroupSocket(false);
    }

    /** A client finds the group, joins it through the owner at goIp, and is a member. */
    private NetworkGroupingService join(String name, String address, String goIp)
            throws Exception {
        NetworkGroupingService client = Robolectric.setupService(NetworkGroupingService.class);
        clients.add(client);
        downloads(client, name);
        // The client must have heard the group's record before joinGroup can target OWNER.
        TestHost.heard("party._asusgroup._tcp.local.", OWNER, "Party", null);
        TestHost.binder(client).joinGroup(OWNER, null);
        tell(client, TestHost.thisDevice(address));
        // The previous value is restored in finally, so a failed wait does not leave the address
        // set for the next join.
        String setting = System.setProperty(GO_IP, goIp);
        try {
            // The group lists Alice and Bob as members, and this client is not the owner, so it
            // connects out to GO_IP.
            tell(client, connectionChanged(false, group(2437, ALICE, BOB)));
            waitFor(name + " in the owner's list", () -> memberNames(owner).contains(name));
        } finally {
            System.setProperty(GO_IP, setting);
        }
        return client;
    }

    /**
     * Each entry of queryMemberList is a String[] whose first element is the member name.
     */
    private static List<String> memberNames(NetworkGroupingService service) {
        List<String> names = new ArrayList<>();
        try {
            for (Object member : api(service).queryMemberList()) {
                names.add(((String[]) member)[0]);
            }
        } catch (RemoteException e) {
            throw new AssertionError(e);
        }
        return names;
    }

    private File received(NetworkGroupingService service, String file) {
        return new File(folderOf.get(service), file);
    }

    /**
     * The length can match while the file is still being finalised, so the wait also needs the
     * unread count to be positive before the bytes are compared.
     */
    private void waitForFile(NetworkGroupingService service, String file) throws Exception {
        File target = received(service, file);
        waitFor(target.getPath(), () -> target.length() == photo.length() && unread(service) > 0);
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(target.toPath()));
    }

    /** Whether this process still holds the file open. */
    private static boolean isOpen(File file) throws IOException {
        // Compares each open descriptor's link target in /proc/self/fd with the file's real path.
        // A descriptor closed during the listing counts as not matching.
        Path path = file.toPath().toRealPath();
        try (Stream<Path> descriptors = Files.list(Paths.get("/proc/self/fd"))) {
            return descriptors.anyMatch(fd -> {
                try {
                    return Files.readSymbolicLink(fd).equals(path);
                } catch (IOException closed) {
                    return false;
                }
            });
        }
    }

    private static int unread(NetworkGroupingService service) {
        try {
            return api(service).getUnreadPhotoCount();
        } catch (RemoteException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The owner lists itself first, then members in join order. The member-changed broadcast with
     * three names has Bob last.
     */
    @Test
    public void membersAreListedEverywhereAndDropOutWhenTheyGo() throws Exception {
        NetworkGroupingService alice = join("Alice", ALICE, "127.0.0.1");
        NetworkGroupingService bob = join("Bob", BOB, "::1");
        assertEquals(List.of("Owner", "Alice", "Bob"), memberNames(owner));
        waitFor("the list at Alice", () -> memberNames(alice).size() == 3);
        Intent changed = shadowOf(TestHost.app()).getBroadcastIntents().stream()
                .filter(i -> i.getAction().endsWith(".group.member.changed")
                        && i.getStringArrayListExtra(NetworkGroupingService.PARTY_MODE_MEMBER_NAME)
                                .size() == 3)
                .findFirst().get();
        assertEquals("Bob", changed.getStringArrayListExtra(
                NetworkGroupingService.PARTY_MODE_MEMBER_NAME).get(2));

        // Bob's own connection loss ends his membership at the owner.
        tell(bob, connectionChanged(false, null));
        waitFor("Bob gone from the owner's list", () -> memberNames(owner).size() == 2);
        assertEquals(List.of("Owner", "Alice"), memberNames(owner));
        // group(2437) carries no member addresses, unlike the group each client saw, so the owner
        // drops Alice too.
        tell(owner, connectionChanged(true, group(2437))); // the radio lost Alice
        waitFor("Alice gone from the owner's list", () -> memberNames(owner).size() == 1);
    }

    /**
     * Alice already holds a one-byte a.jpg, so the incoming copy is saved as a(1).jpg, while Bob
     * gets a.jpg. A file sent by Alice reaches the owner and Bob but not Alice herself. Waiting
     * for c.jpg at Alice first gives a relayed b.jpg time to arrive before checking it is absent.
     */
    @Test
    public void filesReachEveryOtherMemberWithoutOverwriting() throws Exception {
        NetworkGroupingService alice = join("Alice", ALICE, "127.0.0.1");
        NetworkGroupingService bob = join("Bob", BOB, "::1");
        Files.write(received(alice, "a.jpg").toPath(), new byte[] {1});

        api(owner).sendFile(photo.getPath(), "a.jpg");
        waitForFile(alice, "a(1).jpg");
        waitForFile(bob, "a.jpg");
        // Once the transfer is done, the owner no longer holds the source open.
        assertFalse(isOpen(photo));
        Intent got = shadowOf(TestHost.app()).getBroadcastIntents().stream()
                .filter(i -> i.getAction().endsWith(".file.received")).findFirst().get();
        assertEquals(1, got.getIntExtra(NetworkGroupingService.PARTY_MODE_UNREAD_COUNT, 0));
        String path = got.getStringExtra(NetworkGroupingService.PARTY_MODE_FILE_PATH);
        assertTrue(path.endsWith(got.getStringExtra(NetworkGroupingService.PARTY_MODE_FILE_NAME)));
        assertTrue(new File(path).exists());
        // Bob's foreground notification text shows the unread count of 1.
        assertEquals(TestHost.app().getString(R.string.photos_unread, 1), shadowOf(bob)
                .getLastForegroundNotification().contentView.apply(TestHost.app(), null)
                .<android.widget.TextView>findViewById(R.id.text).getText().toString());

        File bPhoto = new File(photo.getParent(), "b.jpg");
        Files.copy(photo.toPath(), bPhoto.toPath());
        api(alice).sendFile(bPhoto.getPath(), "b.jpg");
        waitForFile(owner, "b.jpg");
        waitForFile(bob, "b.jpg");
        api(owner).sendFile(photo.getPath(), "c.jpg");
        waitForFile(alice, "c.jpg");
        assertFalse(received(alice, "b.jpg").exists());
    }

    @Test
    public void aFileWithoutANameIsSkippedAndANameWithoutADotIsKept() throws Exception {
        NetworkGroupingService alice = join("Alice", ALICE, "::1");
        // A null name is skipped, so only "photo" arrives, without any extension added.
        api(owner).sendFile(photo.getPath(), null);
        api(owner).sendFile(photo.getPath(), "photo");
        waitForFile(alice, "photo");

        // Eve sends a nameless 3-byte file and then a named one. Alice already has "photo", so the
        // relayed copy becomes photo(1). The owner has none, so it keeps "photo".
        DataPackage chunk = new DataPackage(null, 3L);
        chunk.setData(new byte[] {1, 2, 3});
        DataPackage end = new DataPackage(DataPackage.FILE_END);
        try (Socket eve = member(new DataPackage(null, 3L), chunk, end,
                new DataPackage("photo", 3L), chunk, end)) {
            waitFor("Eve's photo at Alice", () -> received(alice, "photo(1)").length() == 3);
        }
        assertEquals(3, received(owner, "photo").length());
    }

    @Test
    public void cameraApiFollowsTheGroupAndItsPhotos() throws Exception {
        NetworkGroupingInterface api = api(owner);
        assertEquals("Party", api.isJoinGroup());
        assertTrue(api.isGroupOwner());
        NetworkGroupingService alice = join("Alice", ALICE, "127.0.0.1");
        assertFalse(api(alice).isGroupOwner());
        assertEquals("Party", api(alice).isJoinGroup());

        api.sendFile(photo.getPath(), "a.jpg");
        waitForFile(alice, "a.jpg");
        assertEquals(1, api(alice).getUnreadPhotoCount());
        api(alice).clearUnreadPhotoCount();
        assertEquals(0, api(alice).getUnreadPhotoCount());

        api.removeGroup();
        waitFor("Alice told to leave", () -> {
            try {
                return api(alice).isJoinGroup() == null;
            } catch (RemoteException e) {
                throw new AssertionError(e);
            }
        });
        waitFor("the owner's group removed", () -> memberNames(owner).size() == 1);
        assertNull(api.isJoinGroup());
    }

    /** A member's device, played by the test: it connects, sends its info and the packages. */
    private static Socket member(Object... packages) throws Exception {
        Socket socket = new Socket("127.0.0.1", 12045);
        ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
        DataPackage info = new DataPackage();
        info.setDeviceName(new String[] {"Eve", "02:00:00:00:00:ee", null});
        out.writeObject(info);
        for (Object data : packages) {
            out.writeObject(data);
        }
        out.flush();
        return socket;
    }

    /**
     * One block of free space cannot hold a declared 40000-byte file, so the owner shows the
     * storage toast and creates nothing.
     */
    @Test
    public void tooLittleStorageRefusesTheFileWithAToast() throws Exception {
        ShadowStatFs.registerStats(folderOf.get(owner), 1, 1, 1);
        try (Socket eve = member(new DataPackage("a.jpg", 40000L),
                new DataPackage(DataPackage.FILE_END))) {
            waitFor("the toast", () -> TestHost.app().getString(R.string.insufficient_storage)
                    .equals(ShadowToast.getTextOfLatestToast()));
        }
        assertFalse(received(owner, "a.jpg").exists());
    }

    /**
     * Only one 16384-byte chunk of a declared 40000 arrives before Eve closes. The owner must
     * delete what it wrote.
     */
    @Test
    public void aTransferCutOffLeavesNoPartialFile() throws Exception {
        DataPackage chunk = new DataPackage(null, 16384L);
        chunk.setData(new byte[16384]);
        File partial = received(owner, "a.jpg");
        try (Socket eve = member(new DataPackage("a.jpg", 40000L), chunk)) {
            waitFor("the file begun", () -> partial.length() == 16384);
        }
        waitFor("the partial file deleted", () -> !partial.exists());
    }

    /**
     * Eve reads the first object the owner sends and closes. The owner's output thread for her
     * must end.
     */
    @Test
    public void aMemberThatGoesEndsTheOwnersSenderForIt() throws Exception {
        try (Socket eve = member()) {
            new ObjectInputStream(eve.getInputStream()).readObject(); // the member list
        }
        waitFor("the sender ended", () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread instanceof GroupOwnerHandler.OutputThread));
    }
}
