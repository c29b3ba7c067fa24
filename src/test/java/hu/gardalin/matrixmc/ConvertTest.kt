/*
 * Checks both directions of Convert on fixed input: Matrix HTML parsed by Ksoup into styled game
 * text, and hand-built styled text into HTML. Whole results are compared as strings, and single
 * pieces by their style.
 */
package hu.gardalin.matrixmc

import com.fleeksoft.ksoup.Ksoup
import java.net.URI
import net.minecraft.class_11719
import net.minecraft.class_2558
import net.minecraft.class_2561
import net.minecraft.class_2568
import net.minecraft.class_2583
import net.minecraft.class_2960
import net.minecraft.class_5251
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ConvertTest {
    @Test
    fun htmlBecomesStyledPieces() {
        val html = "a <b>bold</b> <a href=\"https://x.org/\">link</a> <font color=\"#ff0000\">red</font> " +
            "<code>mono</code> <span data-mx-spoiler>secret</span><mx-reply>quoted</mx-reply>"
        val text = Convert.htmlToComponent(Ksoup.parse(html).body())
        // The mx-reply quote is dropped, while the spoiler keeps its text.
        assertEquals("a bold link red mono secret", text.string)
        // Styles are keyed by piece text, so each styled word here is distinct. The plain lead-in
        // is keyed with its trailing space, as "a ".
        val styles = text.method_44746().associate { it.string to it.method_10866() }
        assertTrue(styles["bold"]!!.method_10984())
        assertEquals(class_2558.class_10608(URI("https://x.org/")), styles["link"]!!.method_10970())
        assertTrue(styles["link"]!!.method_10965())
        // The lower-case #ff0000 in the HTML reads back in upper case.
        assertEquals("#FF0000", styles["red"]!!.method_10973()!!.method_27723())
        assertEquals(class_11719.class_11721(class_2960.method_60654("uniform")), styles["mono"]!!.method_27708())
        assertTrue(styles["secret"]!!.method_10987())
        assertEquals(false, styles["a "]!!.method_10984())
    }

    @Test
    fun styledTextBecomesHtml() {
        val text = class_2561.method_43470("<b&>").method_27696(class_2583.field_24360.method_10982(true))
            .method_10852(class_2561.method_43470("link").method_27696(class_2583.field_24360.method_10958(class_2558.class_10608(URI("https://x.org/")))))
            .method_10852(class_2561.method_43470("red").method_27696(class_2583.field_24360.method_27703(class_5251.method_27719("#ff0000").getOrThrow()).method_10978(false)))
            .method_10852(class_2561.method_43470("tip").method_27696(class_2583.field_24360.method_10949(class_2568.class_10613(class_2561.method_43470("shown")))))
        // The bold set on the first piece shows as <strong> in every appended piece, <b&> is
        // escaped, and the hover text follows the summary inside details.
        assertEquals("<strong>&lt;b&amp;&gt;</strong><a href=\"https://x.org/\"><strong>link</strong></a>" +
            "<font color=\"#FF0000\"><strong>red</strong></font><details><summary><strong>tip</strong></summary> shown</details>",
            Convert.componentToHtml(text))
    }
}
