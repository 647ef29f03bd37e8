package com.telleto.vivid.mediaserver;

import com.telleto.vivid.MediaUtils;
import com.telleto.vivid.browse.ContainerLoadListener;
import com.telleto.vivid.browse.MediaStoreListener;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.b.a.g.c.c_2;
import org.b.a.g.e.a.b_2;
import org.b.a.g.e.a_2;
import org.b.a.g.e.c.e;
import org.b.a.g.e.f;
import org.b.a.g.e.v;

/**
 * Answers browse and search requests from the objects held by the ContainerLoadListener.
 */
public class MediaContentDirectory extends org.b.a.g.c.a_2 {
	private static final Logger logger = Logger.getLogger(MediaContentDirectory.class.getName());
    
    protected final ContainerLoadListener mediaStore;    
    public MediaContentDirectory(ContainerLoadListener mediaStore) {
        super();
        this.mediaStore = mediaStore;
        logger.setLevel(Level.SEVERE);
        // Every container update changes the system update ID, so control points can tell the
        // content has changed.
        mediaStore.addListener(new MediaStoreListener() {
            
            @Override
            public void onContainerUpdated(b_2 rootContainer) {
                changeSystemUpdateID();
            }
            
        });
    }


    public ContainerLoadListener getMediaStore() {
        return mediaStore;
    }

    public org.b.a.g.e.b_2 browseWithFilter(String objectID, a_2 browseFlag, String filter,
            long firstResult, long maxResults, v[] orderby, String titleFilter) throws c_2 {
        try {
            logger.info(String.format("browse called with objectID:%s browseFlag:%s filter:%s firstResult:%d maxResults:%d",objectID,browseFlag.toString(),filter,firstResult,maxResults));
            org.b.a.g.e.e didl = new org.b.a.g.e.e();  
            f result = getMediaStore().getObject(objectID);
            
            int count = 0;
            int total = 0;
            // An unknown object id gives an empty result with count and total 0, not an error.
            if (result == null) {
                logger.fine("Object not found: " + objectID);
                return new org.b.a.g.e.b_2(
                        new MediaUtils.DidlParser().generate(didl), 0L, 0L
                );
            } else if (browseFlag.equals(a_2.METADATA) ) {
                // An object that is neither of these two types gives count 0 and total 0.
                if (result instanceof b_2) {
                    logger.fine("Browsing metadata of container: " + result.getId());
                    didl.addContainer((b_2) result);
                    count++;
                    total = 1;
                } else if (result instanceof e) {
                    logger.fine("Browsing metadata of item: " + result.getId());
                    didl.addItem((e) result);
                    count++;
                    total = 1;
                }
            } else if (browseFlag.equals(a_2.DIRECT_CHILDREN)) {
                if (result instanceof b_2) {
                    logger.fine("Browsing children of container: " + result.getId());
                    b_2 rootContainer = (b_2)result;
                    boolean finished = maxResults == 0;
                    total = rootContainer.getContainers().size()+total;
                    // index runs across containers and then items, so firstResult and maxResults
                    // page through both as one list. For example, with 3 containers, 5 items,
                    // firstResult 2 and maxResults 4, this returns container 2 and items 3 to 5,
                    // giving count 4 and total 8.
                    int index = -1;
                    for (final b_2 c : rootContainer.getContainers()) {
                        index++;
                        if (finished) break;
                        if (firstResult > 0 && index < firstResult)
                            continue;
                        didl.addContainer(c);
                        count++;
                        if (count >= maxResults) 
                            finished = true;
                    }
                 
                    total = total + rootContainer.getItems().size();
                    for (final e item : rootContainer.getItems()) {
                        index++;
                        if (finished) break;
                        if (firstResult > 0 && index < firstResult)
                            continue;
                        
                        // Only items are filtered. Items with a null title pass, and titleFilter
                        // must already be lowercase. total does not reflect the filter.
                        if (titleFilter != null && item.getTitle() !=null && !item.getTitle().toLowerCase().contains(titleFilter))
                            continue;
                        
                        didl.addItem(item);
                        count++;
                        if (count >= maxResults) 
                            finished = true;
                    }
                }             
            }

            logger.info("Browsing result count: "+count+ " and total matches: "+total);
            return new org.b.a.g.e.b_2(
                    new MediaUtils.DidlParser().generate(didl), count, total
            );
        } catch (Exception ex) {
            ex.printStackTrace(System.err);
            throw new c_2(org.b.a.g.c.b_2.CANNOT_PROCESS, ex.toString());
        }                
    }
    @Override
    public org.b.a.g.e.b_2 browse(String objectID, a_2 browseFlag, String filter,
                         long firstResult, long maxResults, v[] orderby) throws c_2 {
        // A plain browse never applies a title filter.
        return browseWithFilter(objectID, browseFlag, filter, firstResult, maxResults, orderby, null);
    }
    
    @Override
    public org.b.a.g.e.b_2 search(String containerId, String searchCriteria, String filter, long firstResult, long maxResults, v[] orderby) throws c_2 {
        logger.info("SEARCH: " + searchCriteria);    
        
        String titleFilter = null;
        // The offset skips the phrase plus a space and the opening quote, and the end drops the
        // closing quote. So '... and dc:title contains "Love"' gives "love".
        int t = searchCriteria.lastIndexOf("and dc:title contains");
        if (t !=-1)
            titleFilter = searchCriteria.substring(t+"and dc:title contains".length()+2, searchCriteria.length()-1).toLowerCase();
        
        // Criteria are matched by prefix to fixed object ids, and the first match wins. Audio
        // items, artists and genres go to "0-2-0-1", albums to "0-2-0-0", images to "0-2-1-1",
        // videos to "0-2-2-1" and playlists to "0-0".
        if (searchCriteria == null || 
                searchCriteria.startsWith(
                        "upnp:class derivedfrom \"object.item.audioItem\" and @refID exists false") ||
                searchCriteria.startsWith("(upnp:class derivedfrom \"object.item.audioItem\")"))
            return browseWithFilter("0-2-0-1", a_2.DIRECT_CHILDREN, filter, firstResult, maxResults, orderby, titleFilter);
        else if (searchCriteria.startsWith("(upnp:class = \"object.container.album.musicAlbum\")"))
            return browseWithFilter("0-2-0-0", a_2.DIRECT_CHILDREN, filter, firstResult, maxResults, orderby, titleFilter);        
        else if (searchCriteria.startsWith("(upnp:class = \"object.container.person.musicArtist\")"))
            return browseWithFilter("0-2-0-1", a_2.DIRECT_CHILDREN, filter, firstResult, maxResults, orderby, titleFilter);        
        else if (searchCriteria.startsWith("(upnp:class = \"object.container.genre.musicGenre\")")) 
            return browseWithFilter("0-2-0-1", a_2.DIRECT_CHILDREN, filter, firstResult, maxResults, orderby, titleFilter);        
        else if (searchCriteria.startsWith("(upnp:class = \"object.container.album.musicAlbum\") and (upnp:artist = \"")) {
            String artist = searchCriteria.substring(0, searchCriteria.lastIndexOf('"'));
        } 
        else if (searchCriteria == null || 
                searchCriteria.startsWith("upnp:class derivedfrom \"object.item.imageItem\" and @refID exists false") ||
        searchCriteria.startsWith("(upnp:class derivedfrom \"object.item.imageItem\")"))
        {
        	return browseWithFilter("0-2-1-1", a_2.DIRECT_CHILDREN, filter, firstResult, maxResults, orderby, titleFilter);
        }
        else if (searchCriteria == null || 
                searchCriteria.startsWith("upnp:class derivedfrom \"object.item.videoItem\" and @refID exists false") ||
                searchCriteria.equalsIgnoreCase("(upnp:class derivedfrom \"object.item.videoItem\")"))
        {
        	return browseWithFilter("0-2-2-1", a_2.DIRECT_CHILDREN, filter, firstResult, maxResults, orderby, titleFilter);
        }
        else if (searchCriteria == null || 
                searchCriteria.startsWith("upnp:class derivedfrom \"object.item.playlistContainer\" and @refID exists false") ||
                searchCriteria.startsWith("(upnp:class derivedfrom \"object.item.object.item.playlistContainer\")"))
        {
        	return browseWithFilter("0-0", a_2.DIRECT_CHILDREN, filter, firstResult, maxResults, orderby, titleFilter);
        }

        // Criteria that match no prefix are left to the inherited search.
        return super.search(containerId, searchCriteria, filter, firstResult, maxResults, orderby);
    }
}
