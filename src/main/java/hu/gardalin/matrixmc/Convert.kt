/*
 * Translates chat components to Matrix-style HTML and back. componentToHtml walks the flattened
 * parts of a component, escapes each part's text and wraps it in one tag per active style
 * property. htmlToComponent recurses over a parsed HTML tree, turning each element into a
 * component whose style comes from the tag and whose children are appended beneath it. Both
 * directions map code to the uniform font.
 */
package hu.gardalin.matrixmc

import com.fleeksoft.ksoup.nodes.Node
import java.net.URI
import net.minecraft.class_11719
import net.minecraft.class_124
import net.minecraft.class_2558
import net.minecraft.class_2561
import net.minecraft.class_2568
import net.minecraft.class_2583
import net.minecraft.class_2960
import net.minecraft.class_5250
import net.minecraft.class_5251

/**
 * Convert between Minecraft chat components and HTML
 */
object Convert {
    fun componentToHtml(text: class_2561): String {
        var html = ""
        for (c in text.method_44746()) {
            // Ampersand must be escaped first, otherwise the "&" in "&lt;" would be escaped again.
            var node = c.string.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            val style = c.method_10866()

            if (style.method_10966()) node = "<em>$node</em>"
            if (style.method_10984()) node = "<strong>$node</strong>"
            if (style.method_10986()) node = "<del>$node</del>"
            if (style.method_10965()) node = "<u>$node</u>"
            if (style.method_10970()?.method_10845() == class_2558.class_2559.field_11749) {
                val url = (style.method_10970() as class_2558.class_10608).comp_3505()
                node = "<a href=\"$url\">$node</a>"
            }
            if (style.method_10973() != null) {
                node = "<font color=\"${style.method_10973()!!.method_27723()}\">$node</font>"
            }
            if (style.method_10987()) node = "<span data-mx-spoiler>$node</span>"
            if (style.method_10969()?.method_10892() == class_2568.class_5247.field_24342) {
                val hover = style.method_10969() as class_2568.class_10613
                // Hover text is converted recursively and placed after the summary, so it shows
                // only when the details element is expanded.
                node = "<details><summary>$node</summary> ${componentToHtml(hover.comp_3510())}</details>"
            }
            if (style.method_27708() == class_11719.class_11721(class_2960.method_60654("minecraft:uniform"))) {
                node = "<code>$node</code>"
            }
            html += node
        }
        return html
    }


    fun htmlToComponent(html: Node): class_5250 {
        var c: class_5250 =
            if (html.childNodeSize() == 0) class_2561.method_43470(html.nodeValue())
            else
                class_2561.method_43473()
        var style = class_2583.field_24360
        when (html.nodeName()) {
            "em" -> style = style.method_10978(true)
            "strong" -> style = style.method_10982(true)
            "b" -> style = style.method_10982(true)
            "i" -> style = style.method_10978(true)
            "del" -> style = style.method_36140(true)
            "s" -> style = style.method_36140(true)
            "u" -> style = style.method_30938(true)
            "code" -> style = style.method_27704(class_11719.class_11721(class_2960.method_60654("minecraft:uniform")))
            "pre" -> c = class_2561.method_43470("\n").method_10852(c)
            "hr" -> c.method_10852(class_2561.method_43470("\n${" ".repeat(64)}\n").method_27692(class_124.field_1055))
            "a" -> {
                val url = URI.create(html.attr("href"))
                // Only absolute http or https links get an underline and a click action; other
                // hrefs leave their text unstyled. URI.create throws on an href it cannot parse.
                if (url.isAbsolute and (url.scheme == "http" || url.scheme == "https")) {
                    style = style.method_30938(true)
                    style = style.method_10958(class_2558.class_10608(url))
                }
            }

            "font" -> {
                val color = class_5251.method_27719(html.attr("color"))
                // A color string that fails to parse makes getOrThrow throw, which aborts the
                // whole conversion.
                style = style.method_27703(color.getOrThrow())
            }

            "span" -> {
                if (html.hasAttr("data-mx-spoiler")) {
                    style = style.method_36141(true)
                    style = style.method_10949(
                        class_2568.class_10613(
                            class_2561.method_43470(html.nodeValue())
                        )
                    )
                }
                if (html.hasAttr("data-mx-color")) {
                    val color = class_5251.method_27719(html.attr("data-mx-color"))
                    style = style.method_27703(color.getOrThrow())
                }
            }

            "mx-reply" -> return c // skip reply fallbacks
        }
        c.method_10862(style)
        // Children are appended after the style is set, so they inherit it unless they override a
        // property.
        for (node in html.childNodes()) {
            c.method_10852(htmlToComponent(node))
        }
        return c
    }
}
