package standin;

import standin.camera.StandinCamera;
import standin.server.StandinServer;
import standin.store.StandinStore;

/**
 * Starts every stand-in on loopback at once: the dash camera (18254, live stream on 6200, its rear
 * camera attached streaming on 6202, a second SD card in, RTSP on 18554), the maker's web server
 * (18080, with the accounts given as name:password) and the object store (18081), and prints the
 * settings that point the app at them. Stand-ins, not the real device or servers.
 */
public class StandIns {

    public static void main(String[] args) throws Exception {
        StandinStore store = new StandinStore(18081).start();
        StandinServer server = new StandinServer(18080);
        server.setStoreUrl(store.getUrl());
        for (String account : args) {
            String[] np = account.split(":", 2);
            if (np.length == 2) {
                server.addAccount(np[0], np[1], np[0]);
            }
        }
        server.start();
        StandinCamera camera = StandinCamera.createInTempFolder();
        camera.start(18254, 6200, 18554, 6202);
        camera.attachRearCamera();
        camera.setSecondCard(true);
        server.setLiveControl((uuid, on) -> {
            if (uuid.equals(camera.getInfo("uuid"))) {
                camera.setSharing(on);
            }
        });
        Runtime.getRuntime().addShutdownHook(new Thread(camera::stop));
        System.out.println("stand-ins running; start the app with -Dcamera.addr=" + camera.getAddress()
                + " -Dcamera.rtsp.port=" + camera.getRtspPort()
                + " -Dstandin.server.url=" + server.getUrl() + " -Dstandin.store.url=" + store.getUrl());
    }
}
