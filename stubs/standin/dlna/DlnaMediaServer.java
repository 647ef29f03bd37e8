// Stand-in device: a DLNA MediaServer (a NAS or PC sharing its media) on jUPnP, with ContentDirectory and
// ConnectionManager, advertised over SSDP on one address of this machine only. Its library is what the
// caller adds: folders, and items (title, URL, MIME type) whose media stays where the URL points (it
// serves no media itself). Browse gives an object's metadata or a page of a folder's children
// (StartingIndex, RequestedCount, 0 = all, and TotalMatches); Search walks the tree under the container
// for the items whose class derives from the criteria's `upnp:class derivedfrom "..."` and whose title
// contains its `dc:title contains "..."` (ignoring case), paged the same way. It runs beside the app in
// one JVM (its own UpnpServiceImpl and Jetty server): new DlnaMediaServer(address, name), addFolder,
// addItem, then start(); stop() ends it. Start alone: java -cp <classes> standin.dlna.DlnaMediaServer
// [address [name]] (a small library of the feed stand-in's sample media; runs until killed).
package standin.dlna;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jupnp.UpnpService;
import org.jupnp.binding.annotations.AnnotationLocalServiceBinder;
import org.jupnp.model.DefaultServiceManager;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.meta.ManufacturerDetails;
import org.jupnp.model.meta.ModelDetails;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDN;
import org.jupnp.support.connectionmanager.ConnectionManagerService;
import org.jupnp.support.contentdirectory.AbstractContentDirectoryService;
import org.jupnp.support.contentdirectory.ContentDirectoryErrorCode;
import org.jupnp.support.contentdirectory.ContentDirectoryException;
import org.jupnp.support.contentdirectory.DIDLParser;
import org.jupnp.support.model.BrowseFlag;
import org.jupnp.support.model.BrowseResult;
import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.ProtocolInfo;
import org.jupnp.support.model.Res;
import org.jupnp.support.model.SortCriterion;
import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.container.StorageFolder;
import org.jupnp.support.model.item.AudioItem;
import org.jupnp.support.model.item.ImageItem;
import org.jupnp.support.model.item.Item;
import org.jupnp.support.model.item.VideoItem;

public class DlnaMediaServer {
    static final Pattern CLASS = Pattern.compile("upnp:class derivedfrom \"([^\"]*)\"");
    static final Pattern TITLE = Pattern.compile("dc:title contains \"((?:[^\"\\\\]|\\\\.)*)\"");

    private final InetAddress address;
    private final String name;
    private final Map<String, DIDLObject> objects = new LinkedHashMap<>();
    private UpnpService upnp;

    public DlnaMediaServer(InetAddress address, String name) {
        this.address = address;
        this.name = name;
        Container root = new StorageFolder("0", "-1", "Root", name, 0, 0L);
        objects.put("0", root);
    }

    public static void main(String[] args) throws Exception {
        DlnaMediaServer server = new DlnaMediaServer(args.length > 0 ? InetAddress.getByName(args[0]) : DlnaRenderer.firstAddress(),
                args.length > 1 ? args[1] : "Stand-in NAS");
        String music = server.addFolder("0", "Music"), videos = server.addFolder("0", "Videos");
        server.addItem(music, "Tone", "http://radio.example/media/tone.wav", "audio/wav");
        server.addItem(music, "Chime", "http://radio.example/media/chime.wav", "audio/wav");
        server.addItem(videos, "Clip", "http://videos.example/media/clip.mp4", "video/mp4");
        server.start();
        System.out.println("DLNA media server " + server.getUdn() + " on " + server.address.getHostAddress());
        Thread.currentThread().join();
    }

    public String getUdn() {
        return "uuid:" + UUID.nameUUIDFromBytes(("standin-dms:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** Adds a folder to the folder parentId ("0" is the root); gives the new folder's id. */
    public synchronized String addFolder(String parentId, String title) {
        Container parent = (Container) objects.get(parentId);
        String id = parentId + "/" + parent.getChildCount();
        Container folder = new StorageFolder(id, parentId, title, name, 0, 0L);
        parent.addContainer(folder);
        parent.setChildCount(parent.getChildCount() + 1);
        objects.put(id, folder);
        return id;
    }

    /** Adds an item of that MIME type (audio/*, image/*, or else a video) to the folder. */
    public synchronized String addItem(String folderId, String title, String url, String mimeType) {
        Container folder = (Container) objects.get(folderId);
        String id = folderId + "/" + folder.getChildCount();
        Res res = new Res(new ProtocolInfo("http-get:*:" + mimeType + ":*"), null, url);
        Item item = mimeType.startsWith("audio/") ? new AudioItem(id, folderId, title, name, res)
                : mimeType.startsWith("image/") ? new ImageItem(id, folderId, title, name, res)
                : new VideoItem(id, folderId, title, name, res);
        folder.addItem(item);
        folder.setChildCount(folder.getChildCount() + 1);
        objects.put(id, item);
        return id;
    }

    @SuppressWarnings("unchecked")
    public synchronized void start() throws Exception {
        AnnotationLocalServiceBinder binder = new AnnotationLocalServiceBinder();
        LocalService<Directory> cd = binder.read(Directory.class);
        cd.setManager(new DefaultServiceManager<Directory>(cd, null) {
            @Override
            protected Directory createServiceInstance() {
                return new Directory();
            }
        });
        LocalService<ConnectionManagerService> cm = binder.read(ConnectionManagerService.class);
        cm.setManager(new DefaultServiceManager<>(cm, ConnectionManagerService.class));
        LocalDevice device = new LocalDevice(new DeviceIdentity(UDN.valueOf(getUdn())),
                new UDADeviceType("MediaServer", 1),
                new DeviceDetails(name, new ManufacturerDetails("Stand-in"), new ModelDetails("DLNA Media Server", "A NAS", "1")),
                new LocalService[]{cd, cm});
        upnp = DlnaRenderer.serve(address, 0, device);
    }

    public synchronized void stop() {
        if (upnp != null)
            upnp.shutdown();
        upnp = null;
    }

    /** The page [first, first + max) of the list (max 0: to the end), with the list's size as the total. */
    static BrowseResult page(List<DIDLObject> list, long first, long max) throws Exception {
        DIDLContent didl = new DIDLContent();
        long end = max == 0 ? list.size() : Math.min(list.size(), first + max);
        for (long i = first; i < end; i++) {
            DIDLObject object = list.get((int) i);
            if (object instanceof Container)
                didl.addContainer((Container) object);
            else
                didl.addItem((Item) object);
        }
        return new BrowseResult(new DIDLParser().generate(didl), Math.max(0, end - first), list.size());
    }

    public class Directory extends AbstractContentDirectoryService {
        /**
         * Filter and SortCriteria are ignored. Every object goes out with all its properties,
         * folders before items, each in the order it was added. A ContentDirectory instead returns
         * only the properties the Filter asks for beyond the required ones, and sorts by
         * SortCriteria.
         */
        @Override
        public BrowseResult browse(String objectID, BrowseFlag flag, String filter, long first, long max,
                                   SortCriterion[] orderBy) throws ContentDirectoryException {
            synchronized (DlnaMediaServer.this) {
                DIDLObject object = objects.get(objectID);
                if (object == null)
                    throw new ContentDirectoryException(ContentDirectoryErrorCode.NO_SUCH_OBJECT);
                List<DIDLObject> list = new ArrayList<>();
                if (flag == BrowseFlag.METADATA) {
                    list.add(object);
                } else if (object instanceof Container) {
                    list.addAll(((Container) object).getContainers());
                    list.addAll(((Container) object).getItems());
                }
                try {
                    return page(list, first, max);
                } catch (Exception e) {
                    throw new ContentDirectoryException(ContentDirectoryErrorCode.CANNOT_PROCESS, e.toString());
                }
            }
        }

        /**
         * Only the first upnp:class derivedfrom clause and the first dc:title contains clause
         * count, taken together as if joined by and; "or", "exists", "=" and other properties are
         * not read, and criteria "*" or with neither clause find every item. Containers never
         * match, not even for object.container, though a ContentDirectory's Search can return
         * them.
         */
        @Override
        public BrowseResult search(String containerId, String criteria, String filter, long first, long max,
                                   SortCriterion[] orderBy) throws ContentDirectoryException {
            Matcher type = CLASS.matcher(criteria == null ? "" : criteria);
            Matcher title = TITLE.matcher(criteria == null ? "" : criteria);
            String clazz = type.find() ? type.group(1) : "object.item";
            String text = title.find() ? title.group(1).replaceAll("\\\\(.)", "$1").toLowerCase(Locale.ROOT) : "";
            synchronized (DlnaMediaServer.this) {
                if (!(objects.get(containerId) instanceof Container))
                    throw new ContentDirectoryException(ContentDirectoryErrorCode.NO_SUCH_OBJECT);
                String under = containerId.equals("0") ? "" : containerId + "/";
                List<DIDLObject> found = new ArrayList<>();
                for (DIDLObject object : objects.values())
                    if (object instanceof Item && object.getId().startsWith(under)
                            && object.getClazz().getValue().startsWith(clazz)
                            && object.getTitle().toLowerCase(Locale.ROOT).contains(text))
                        found.add(object);
                try {
                    return page(found, first, max);
                } catch (Exception e) {
                    throw new ContentDirectoryException(ContentDirectoryErrorCode.CANNOT_PROCESS, e.toString());
                }
            }
        }
    }
}
