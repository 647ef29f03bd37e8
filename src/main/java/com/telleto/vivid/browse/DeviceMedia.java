/*
 * Holds one shared device-media folder that groups audio, image, video and download sources under
 * a host root container. getInstance builds the instance lazily, create also attaches the host,
 * and reset drops the instance so the next call builds a fresh one. initFolders must run after the
 * host is set, because each source is built with it.
 */
package com.telleto.vivid.browse;

import com.telleto.vivid.R;
import com.telleto.vivid.browse.download.DownloadSource;
import com.telleto.vivid.browse.image.ImageSource;
import com.telleto.vivid.browse.music.AudioSource;
import com.telleto.vivid.videos.VideoSource;

import java.util.List;

import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.item.Item;

public class DeviceMedia extends MediaFolder {
    static String source;
    RootContainer host;
    private static DeviceMedia INSTANCE;
    AudioSource audioFolder;
    ImageSource imageFolder;
    VideoSource videoFolder;
    DownloadSource downloadFolder;

    public static DeviceMedia create(RootContainer host) {
        INSTANCE = getInstance();
        INSTANCE.host = host;
        return INSTANCE;
    }

    private DeviceMedia() {
        super("Device Media", "PlayTo");
    }

    public static void setSource(String s) {
        source = s;
    }

    public static DeviceMedia getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new DeviceMedia();
        }
        return INSTANCE;
    }

    public static void reset() {
        INSTANCE = null;
    }

    public void initFolders() {
        // The folders are built only once per instance, and a second call returns early.
        if (getContainers().size() > 0) return;

        audioFolder = new AudioSource(host, R.drawable.folder_music);
        audioFolder.setLabel("faw_music");
        // Adding in this order gives audio, image, video and download the suffixes -0 to -3 after
        // this folder's id.
        addContainer(audioFolder);
        imageFolder = new ImageSource(host, R.drawable.folder_image);
        imageFolder.setLabel("faw_image");
        addContainer(imageFolder);

        videoFolder = new VideoSource(host, R.drawable.folder_video);
        videoFolder.setLabel("faw_video");
        addContainer(videoFolder);

        downloadFolder = new DownloadSource(host, R.drawable.ic_media_download);
        downloadFolder.setLabel("faw_download");
        addContainer(downloadFolder);
    }

    @Override
    public List<Container> getContainers() {
        return super.getContainers();
    }

    @Override
    public List<Item> getItems() {
        return super.getItems();
    }
}
