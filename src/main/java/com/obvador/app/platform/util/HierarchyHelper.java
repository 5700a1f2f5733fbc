package com.obvador.app.platform.util;

import com.obvador.app.platform.model.Page;

import java.util.List;

/**
 * Finds and replaces pages anywhere in a page tree, sub-pages included.
 */
public class HierarchyHelper {

    /**
     * Returns null when no page in the tree has that id.
     */
    public Page findPage(int id, List<Page> pages) {
        if (pages != null) {
            for (Page page : pages) {
                Page found = page.id == id ? page : findPage(id, page.subPages);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Puts the page in place of the tree's page with the same id; a tree without it is unchanged.
     */
    public void replacePage(Page page, List<Page> pages) {
        if (pages != null) {
            for (int i = 0; i < pages.size(); i++) {
                if (pages.get(i).id == page.id) {
                    pages.set(i, page);
                    return;
                }
                replacePage(page, pages.get(i).subPages);
            }
        }
    }
}
