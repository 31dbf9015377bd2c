/*
 * Runs the app under Robolectric on a phone-sized screen, with a build whose settings differ from
 * the boutique template only in switching on the phone contents list. The test opens the December
 * issue, opens the drawer from the menu button and taps the third contents row. It then checks
 * that the reader moves to that page and that the drawer closes. It ends by building an adapter
 * over only the first two page contents of the same issue and orientation, and checks the value
 * setSelectedPage returns for a page outside them.
 */
package com.bririlin.appstudio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;
import android.widget.ListView;

import com.bririlin.android.AppRun;
import com.bririlin.android.BoutiqueTemplate;
import com.bririlin.android.BoutiqueTemplateVariableConstants;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.Page;
import com.bririlin.appstudio.db.PageContent;
import com.bririlin.appstudio.util.VariableConstants;
import com.bririlin.appstudio.view.SideNavigatorAdapter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The phone contents drawer, turned on (off in this build), opens the chosen page. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", application = PhoneContentsDrawerTest.WithContentsList.class)
public class PhoneContentsDrawerTest {
    /**
     * The Config annotation names this class as the application. It must be public and static so
     * Robolectric can construct it without an enclosing test instance. Its anonymous settings
     * subclass overrides one method, so every other setting keeps the template's value.
     */
    public static class WithContentsList extends BoutiqueTemplate {
        @Override
        public VariableConstants getVariableConstants() {
            return new BoutiqueTemplateVariableConstants() {
                @Override
                public boolean enablePhoneContentList() {
                    return true;
                }
            };
        }
    }

    @Rule
    public AppRun app = new AppRun();

    @Test
    public void theContentsDrawerOpensTheChosenPage() throws Exception {
        Activity reader = AppRun.read(app.launch(), "December 2026");
        assertEquals("Managing winter pressures", ReaderTest.title(reader));

        reader.findViewById(R.id.menuButton).performClick();
        // frames advances the main looper for about a second so the drawer's opening animation
        // finishes before isDrawerOpen is checked.
        ReaderTest.frames(reader);
        DrawerLayout drawer = (DrawerLayout) reader.findViewById(R.id.drawer_layout);
        assertTrue(drawer.isDrawerOpen(reader.findViewById(R.id.left_nav_layout)));
        assertTrue(AppRun.screen(reader).contains("Contents\n  Managing winter pressures\n"));
        ListView contents = (ListView) reader.findViewById(R.id.mainArea).findViewById(android.R.id.list);
        // performItemClick goes through the list's item-click handling as a real tap would.
        // Position 2 is the third child, and selecting it leads to "Mental health first aid".
        contents.performItemClick(contents.getChildAt(2), 2, contents.getItemIdAtPosition(2));
        ReaderTest.frames(reader);
        assertEquals("Mental health first aid", ReaderTest.title(reader));
        assertFalse(drawer.isDrawerOpen(reader.findViewById(R.id.left_nav_layout)));

        // A page that no listed content holds (an advert, say) selects no row.
        Page third = ((SideNavigatorAdapter) contents.getAdapter()).getPageForPageIndex(2);
        SideNavigatorAdapter firstTwo = new SideNavigatorAdapter(reader,
                PageContent.getPageContentForIssueInOrientation(third.issue, third.getOrientation()).subList(0, 2));
        // The page is taken from the full adapter so that it is a real page of the same issue and
        // orientation. The shorter list leaves it out, and -1 is the result expected when no row
        // holds it.
        assertEquals(-1, firstTwo.setSelectedPage(third));
    }
}
