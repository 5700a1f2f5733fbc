/*
 * Builds a small page tree in memory and checks that HierarchyHelper finds pages by id at the top
 * level and two levels down, returns null for an absent id, and replaces a nested page in place,
 * so that lookups and the parent's sub-page list both yield the new object.
 */
package com.obvador.app.platform.util;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.obvador.app.platform.model.Page;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HierarchyHelperTest {

    private static Page page(int id, Page... subPages) {
        Page page = new Page();
        page.id = id;
        page.subPages = new ArrayList<>(Arrays.asList(subPages));
        return page;
    }

    @Test
    public void findsAndReplacesAtAnyDepth() {
        Page deep = page(111);
        List<Page> pages = new ArrayList<>(Arrays.asList(page(1, page(11, deep)), page(2)));
        HierarchyHelper helper = new HierarchyHelper();

        assertSame(deep, helper.findPage(111, pages));
        assertSame(pages.get(1), helper.findPage(2, pages));
        assertNull(helper.findPage(3, pages));

        Page fresh = page(111);
        helper.replacePage(fresh, pages);
        assertSame(fresh, helper.findPage(111, pages));
        assertSame(fresh, pages.get(0).subPages.get(0).subPages.get(0));
    }
}
