/*
 * Section that, when drawn, starts an empty list of content views, works out its page's and its
 * own canonical class names and prints both to standard output; nothing is added to the list or to
 * the page.
 */
package org.torverio.content;

import java.util.ArrayList;

import org.torverio.TorverioPage;
import org.torverio.TorverioSection;

public class MultiContentView extends TorverioSection{

    private ArrayList<ContentView> contents;
    
    public MultiContentView(String id, TorverioPage page) {
        super(id, page);
    }

    @Override
    public void drawContent() {
        contents = new ArrayList<>();
        
        String myPageName = page.getClass().getCanonicalName();
        String mySectionName = getClass().getCanonicalName();

        System.out.println();
        System.out.println("MY PAGE    :" + myPageName );
        System.out.println("MY SECTION :" + mySectionName );
        System.out.println();
    }
    
    @Override
    public String getTitle() {
        return getSentence("マルチコンテントビュー");
    }
}
