/*
 * Answers UPnP ContentDirectory Browse and Search requests from an in-memory object tree held by a
 * ContainerLoadListener. browse() and search() both lead into browseWithFilter, which looks up the
 * object by id and returns either its own metadata or one page of its children, serialised to DIDL
 * by MediaUtils.DidlParser. search() does not evaluate queries in general. It compares the
 * criteria string with fixed prefixes, maps each to a fixed container id, and can pull a title
 * substring out of the criteria to use as a filter. Every container update in the store raises the
 * system update id, so clients can tell that they need to browse again.
 */
package com.telleto.vivid.mediaserver;

import com.telleto.vivid.MediaUtils;
import com.telleto.vivid.browse.ContainerLoadListener;
import com.telleto.vivid.browse.MediaStoreListener;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.jupnp.support.contentdirectory.ContentDirectoryException;
import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.BrowseFlag;
import org.jupnp.support.model.item.Item;
import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.SortCriterion;
import org.jupnp.support.contentdirectory.AbstractContentDirectoryService;
import org.jupnp.support.contentdirectory.ContentDirectoryErrorCode;
import org.jupnp.support.model.BrowseResult;
import org.jupnp.support.model.DIDLContent;

public class MediaContentDirectory extends AbstractContentDirectoryService {
	private static final Logger logger = Logger.getLogger(MediaContentDirectory.class.getName());
    
    protected final ContainerLoadListener mediaStore;    
    public MediaContentDirectory(ContainerLoadListener mediaStore) {
        super();
        this.mediaStore = mediaStore;
        // Set on the shared class logger, so the info and fine messages in this class are filtered
        // out.
        logger.setLevel(Level.SEVERE);
        // Each container update raises the system update id that the base service reports to
        // clients.
        mediaStore.addListener(new MediaStoreListener() {
            
            @Override
            public void onContainerUpdated(Container rootContainer) {
                changeSystemUpdateID();
            }
            
        });
    }


    public ContainerLoadListener getMediaStore() {
        return mediaStore;
    }

    /**
     * Works like browse(), but when titleFilter is non-null it drops child items whose lowercased
     * title does not contain it. Only the title is lowercased, so the filter must already be
     * lowercase. Containers are never filtered by title.
     */
    public BrowseResult browseWithFilter(String objectID, BrowseFlag browseFlag, String filter,
            long firstResult, long maxResults, SortCriterion[] orderby, String titleFilter) throws ContentDirectoryException {
        try {
            logger.info(String.format("browse called with objectID:%s browseFlag:%s filter:%s firstResult:%d maxResults:%d",objectID,browseFlag.toString(),filter,firstResult,maxResults));
            DIDLContent didl = new DIDLContent();  
            DIDLObject result = getMediaStore().getObject(objectID);
            
            int count = 0;
            int total = 0;
            // An unknown id is not treated as an error: an empty DIDL document with a count and
            // total of zero is returned.
            if (result == null) {
                logger.fine("Object not found: " + objectID);
                return new BrowseResult(
                        new MediaUtils.DidlParser().generate(didl), 0L, 0L
                );
            } else if (browseFlag.equals(BrowseFlag.METADATA) ) {
                // METADATA returns the object itself, so count and total are both 1; an object
                // that is neither a Container nor an Item leaves both at 0.
                if (result instanceof Container) {
                    logger.fine("Browsing metadata of container: " + result.getId());
                    didl.addContainer((Container) result);
                    count++;
                    total = 1;
                } else if (result instanceof Item) {
                    logger.fine("Browsing metadata of item: " + result.getId());
                    didl.addItem((Item) result);
                    count++;
                    total = 1;
                }
            } else if (browseFlag.equals(BrowseFlag.DIRECT_CHILDREN)) {
                if (result instanceof Container) {
                    logger.fine("Browsing children of container: " + result.getId());
                    Container rootContainer = (Container)result;
                    boolean finished = false;
                    // A requested count of 0 asks for every child.
                    if (maxResults == 0)
                        maxResults = Long.MAX_VALUE;
                    // total counts every child container and item regardless of paging or the
                    // title filter, while count is only what was added to this page.
                    total = rootContainer.getContainers().size()+total;
                    // index runs over the containers and then the items as one sequence, so
                    // firstResult moves into the items once all containers are skipped. Example: 3
                    // containers, 5 items, firstResult 4 and maxResults 2 skip containers 0 to 2
                    // and the item at index 3, then add the items at index 4 and 5, giving count 2
                    // and total 8.
                    int index = -1;
                    for (final Container c : rootContainer.getContainers()) {
                        index++;
                        // The loop breaks on the iteration after the limit is reached, and because
                        // finished carries over, the item loop adds nothing once containers alone
                        // have filled the page.
                        if (finished) break;
                        if (firstResult > 0 && index < firstResult)
                            continue;
                        didl.addContainer(c);
                        count++;
                        if (count >= maxResults) 
                            finished = true;
                    }
                 
                    total = total + rootContainer.getItems().size();
                    for (final Item item : rootContainer.getItems()) {
                        index++;
                        if (finished) break;
                        if (firstResult > 0 && index < firstResult)
                            continue;
                        
                        // Items dropped by the title filter still use up an index and still count
                        // in total, so firstResult refers to unfiltered positions. An item without
                        // a title always passes.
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
            return new BrowseResult(
                    new MediaUtils.DidlParser().generate(didl), count, total
            );
        } catch (Exception ex) {
            ex.printStackTrace(System.err);
            // Every failure reaches the client as CANNOT_PROCESS, with the exception text as the
            // message.
            throw new ContentDirectoryException(ContentDirectoryErrorCode.CANNOT_PROCESS, ex.toString());
        }                
    }
    @Override
    public BrowseResult browse(String objectID, BrowseFlag browseFlag, String filter,
                         long firstResult, long maxResults, SortCriterion[] orderby) throws ContentDirectoryException {
        // A plain browse applies no title filter.
        return browseWithFilter(objectID, browseFlag, filter, firstResult, maxResults, orderby, null);
    }
    
    @Override
    public BrowseResult search(String containerId, String searchCriteria, String filter, long firstResult, long maxResults, SortCriterion[] orderby) throws ContentDirectoryException {
        logger.info("SEARCH: " + searchCriteria);    
        
        String titleFilter = null;
        // Only the last title clause is used. The substring skips the clause plus two more
        // characters and drops the final one, so a criteria ending in 'and dc:title contains
        // "Abc"' gives the filter "abc". It is lowercased to match the lowercased item titles.
        int t = searchCriteria == null ? -1 : searchCriteria.lastIndexOf("and dc:title contains");
        if (t !=-1)
            titleFilter = searchCriteria.substring(t+"and dc:title contains".length()+2, searchCriteria.length()-1).toLowerCase();
        
        // The branches are tested in order and the first matching prefix wins; a null criteria is
        // handled here together with the audio-item forms.
        if (searchCriteria == null || 
                searchCriteria.startsWith(
                        "upnp:class derivedfrom \"object.item.audioItem\" and @refID exists false") ||
                searchCriteria.startsWith("(upnp:class derivedfrom \"object.item.audioItem\")"))
            return browseWithFilter("0-2-0-1", BrowseFlag.DIRECT_CHILDREN, filter, firstResult, maxResults, orderby, titleFilter);
        else if (searchCriteria.startsWith("(upnp:class = \"object.container.album.musicAlbum\")"))
            return browseWithFilter("0-2-0-0", BrowseFlag.DIRECT_CHILDREN, filter, firstResult, maxResults, orderby, titleFilter);        
        else if (searchCriteria.startsWith("(upnp:class = \"object.container.person.musicArtist\")"))
            return browseWithFilter("0-2-0-1", BrowseFlag.DIRECT_CHILDREN, filter, firstResult, maxResults, orderby, titleFilter);        
        else if (searchCriteria.startsWith("(upnp:class = \"object.container.genre.musicGenre\")")) 
            return browseWithFilter("0-2-0-1", BrowseFlag.DIRECT_CHILDREN, filter, firstResult, maxResults, orderby, titleFilter);        
        else if (searchCriteria.startsWith("(upnp:class = \"object.container.album.musicAlbum\") and (upnp:artist = \"")) {
            String artist = searchCriteria.substring(0, searchCriteria.lastIndexOf('"'));
        } 
        else if (searchCriteria == null || 
                searchCriteria.startsWith("upnp:class derivedfrom \"object.item.imageItem\" and @refID exists false") ||
        searchCriteria.startsWith("(upnp:class derivedfrom \"object.item.imageItem\")"))
        {
        	// Image-item criteria, in either form, browse a single fixed container.
        	return browseWithFilter("0-2-1-1", BrowseFlag.DIRECT_CHILDREN, filter, firstResult, maxResults, orderby, titleFilter);
        }
        else if (searchCriteria == null || 
                searchCriteria.startsWith("upnp:class derivedfrom \"object.item.videoItem\" and @refID exists false") ||
                searchCriteria.equalsIgnoreCase("(upnp:class derivedfrom \"object.item.videoItem\")"))
        {
        	// Unlike the other branches, the bracketed video form must equal the whole criteria,
        	// ignoring case, rather than match as a prefix.
        	return browseWithFilter("0-2-2-1", BrowseFlag.DIRECT_CHILDREN, filter, firstResult, maxResults, orderby, titleFilter);
        }
        else if (searchCriteria == null || 
                searchCriteria.startsWith("upnp:class derivedfrom \"object.container.playlistContainer\" and @refID exists false") ||
                searchCriteria.startsWith("(upnp:class derivedfrom \"object.container.playlistContainer\")"))
        {
        	return browseWithFilter("0-0", BrowseFlag.DIRECT_CHILDREN, filter, firstResult, maxResults, orderby, titleFilter);
        }

        // Criteria that match none of the prefixes, and the artist-album branch, which returns
        // nothing of its own, are passed to the base class search.
        return super.search(containerId, searchCriteria, filter, firstResult, maxResults, orderby);
    }
}
