/*
 * Checks how legal documents parse and how their inline markup reads, against fixed inputs. One
 * JSON set holds two documents and every block form. Markup strings go to inlineParts and
 * plainText. Each test parses afresh from the shared json string or passes literals, so the tests
 * share no mutable state and can run in any order.
 */
package com.dratetor.gen2.ui.legal

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Legal pages' document parser and inline markup, which the Legal page and the sign-up terms links rest on. */
@RunWith(RobolectricTestRunner::class)
class LegalDocumentsTest {

    /**
     * The first document's only section holds one block of each form, plus an object with an
     * unrecognised key. The second document is empty and sits in the other group, so the group
     * lookup and the fallback have two targets.
     */
    private val json = """
        {"version":"3","date":"2026-01-02","email":"legal@host.test","groups":["Basics","More"],
         "documents":[
           {"id":"terms","title":"Terms of use","group":"Basics","summary":"Read [[privacy]] too.",
            "sections":[{"heading":"One","blocks":[
              "Plain **bold** text",
              {"h":"Sub"},
              {"note":"Mind {email}"},
              {"list":["a","b"]},
              {"steps":["first"]},
              {"table":{"head":["Name",""],"rows":[["x","y"]]}},
              {"other":1}
            ]}]},
           {"id":"privacy","title":"Privacy notice","group":"More","summary":"","sections":[]}
         ]}
    """.trimIndent()

    @Test
    fun inlineMarkupSplitsDocumentLinksExternalLinksEmailAndBold() {
        // Bold holds its own list of parts, so a document link inside ** ** comes out nested in
        // the Bold rather than beside it. A labelled link keeps its label; a bare one carries
        // null.
        val parts = inlineParts("See [[terms|the terms]], [[privacy]], [site](https://host.test/a?b=1) or {email}. **Note [[terms]]** end")
        assertEquals(
            listOf(
                InlinePart.Plain("See "),
                InlinePart.Document("terms", "the terms"),
                InlinePart.Plain(", "),
                InlinePart.Document("privacy", null),
                InlinePart.Plain(", "),
                InlinePart.External("site", "https://host.test/a?b=1"),
                InlinePart.Plain(" or "),
                InlinePart.Email,
                InlinePart.Plain(". "),
                InlinePart.Bold(listOf(InlinePart.Plain("Note "), InlinePart.Document("terms", null))),
                InlinePart.Plain(" end"),
            ),
            parts,
        )
    }

    @Test
    fun linksWithoutAnHttpAddressAndUnknownBracesStayPlainText() {
        // A non-http link, an unknown brace name and a capitalised document id must all stay one
        // single Plain part.
        assertEquals(listOf(InlinePart.Plain("[x](ftp://h) {name} [[Upper]]")), inlineParts("[x](ftp://h) {name} [[Upper]]"))
    }

    @Test
    fun documentsParseIntoBlocksByTheirFirstKey() {
        // A bare string becomes a Paragraph, and each object becomes the block named by its first
        // key. The test expects the unrecognised {"other":1} to yield an empty Paragraph rather
        // than being dropped or failing.
        val set = parseLegalSet(json)
        assertEquals("3", set.version)
        assertEquals(listOf("Basics", "More"), set.groups)
        assertEquals(
            listOf(
                LegalBlock.Paragraph("Plain **bold** text"),
                LegalBlock.Heading("Sub"),
                LegalBlock.Note("Mind {email}"),
                LegalBlock.Bullets(listOf("a", "b")),
                LegalBlock.Steps(listOf("first")),
                LegalBlock.Table(listOf("Name", ""), listOf(listOf("x", "y"))),
                LegalBlock.Paragraph(""),
            ),
            set.documents.first().sections.single().blocks,
        )
        // An unknown id falls back to the first document; groups list their documents.
        assertEquals("terms", set.shown("nope").id)
        assertEquals(listOf("privacy"), set.inGroup("More").map { it.id })
    }

    @Test
    fun plainTextUsesLabelsThenTitlesAndTheSetsEmail() {
        val set = parseLegalSet(json)
        // A bare [[privacy]] is replaced by that document's title, and {email} by the set's email
        // field.
        assertEquals("Read Privacy notice too.", plainText(set.documents.first().summary, set))
        assertEquals("Write to legal@host.test, see the terms", plainText("Write to {email}, see [[terms|the terms]]", set))
        // With no set, {email} becomes empty, and a link to an unknown id falls back to the id
        // itself.
        assertEquals("Write to , see missing", plainText("Write to {email}, see [[missing]]", null))
    }

    @Test
    fun aSetWithoutDocumentsIsRefused() {
        // A set with no documents key throws NoSuchElementException rather than yielding an empty
        // set.
        assertThrows(NoSuchElementException::class.java) { parseLegalSet("""{"version":"1"}""") }
    }
}
