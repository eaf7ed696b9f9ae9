/*
 * Runs each learning module through SystemActivity. Every test starts with a signed-in account
 * marked paid for a year, opens the module by its dashboard label, and drives the screen by
 * filling text fields in order, clicking views by their visible text, and waiting for texts or
 * dialogs titled as given. The names, words, facts, careers and questions checked come from the
 * content installed while Host.signedIn passed through UpdateActivity. Some tests also read the
 * app's tables through the provider, such as accessed_fact, and the account file the server keeps.
 */
package com.pritatra.mc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The learning modules, run through SystemActivity over the synced content. */
@RunWith(RobolectricTestRunner.class)
public class ModuleTest {
    /**
     * Set anew before each test, so each test has its own account.
     */
    private String phone;

    /**
     * markPaid edits the account file and needs the account to exist, so it runs after signedIn.
     */
    @Before
    public void signInPaid() throws Exception {
        phone = Host.signedIn();
        Host.markPaid(phone);
    }

    private SystemActivity search(String module, String... values) throws Exception {
        SystemActivity screen = Host.open(phone, module);
        // The form may not be built when open returns, so filling waits for at least one EditText;
        // search fills but leaves the click to the caller.
        Host.waitFor(() -> !Host.views(screen.getWindow().getDecorView(), android.widget.EditText.class).isEmpty());
        Host.fill(screen, values);
        return screen;
    }

    @Test
    public void meaningOfNamesExactMatchesAndNone() throws Exception {
        // The lowercase query "kato" still gives the page titled "Meaning of Kato".
        SystemActivity names = search("Meaning of Names", "kato");
        Host.click(names, "Search");
        Host.shows(names, "The second born of twins, a boy");
        assertTrue(Host.texts(names).contains("Meaning of Kato"));

        // The partial "kat" matches 2 names, which are listed for choosing; clicking Nakato shows
        // its own meaning.
        names = search("Meaning of Names", "kat");
        Host.click(names, "Search");
        Host.shows(names, "Choose from the 2 names below which match the name you are searching for");
        Host.click(names, "Nakato");
        Host.shows(names, "The second born of twins, a girl");

        // Wasswa and zzz end in different dialogs. One is titled with the name and says it has no
        // meaning entries; the other is titled "Meaning of Name" and says there is no entry for
        // the name.
        names = search("Meaning of Names", "Wasswa");
        Host.click(names, "Search");
        assertEquals("No meaning entries for Wasswa", Host.message(Host.dialog("Meaning of Wasswa")));

        names = search("Meaning of Names", "zzz");
        Host.click(names, "Search");
        assertEquals("No entry for name 'zzz'. Please try again", Host.message(Host.dialog("Meaning of Name")));
    }

    @Test
    public void dictionaryMeaningsWithExamplesAndMatches() throws Exception {
        SystemActivity dictionary = search("Dictionary", "Book");
        Host.click(dictionary, "Search");
        Host.shows(dictionary, "Example: She read a book about birds.");
        assertTrue(Host.texts(dictionary).contains("To reserve a place or a ticket in advance"));

        // The prefix "boo" lists matching words instead of a meaning; clicking bookshelf opens its
        // entry.
        dictionary = search("Dictionary", "boo");
        Host.click(dictionary, "Search");
        Host.shows(dictionary, "bookshelf");
        Host.click(dictionary, "bookshelf");
        Host.shows(dictionary, "A shelf or a set of shelves that holds books");

        dictionary = search("Dictionary", "amazzi");
        Host.click(dictionary, "Search");
        assertEquals("No entry for word 'amazzi'", Host.message(Host.dialog("Meaning of amazzi")));
    }

    @Test
    public void translateAndReverseLookup() throws Exception {
        // With the spinners at their default choices, book translates to ekitabo, and the result
        // is headed "book in Luganda".
        SystemActivity translate = search("Translate", "book");
        Host.click(translate, "Translate");
        Host.shows(translate, "ekitabo");
        assertTrue(Host.texts(translate).contains("book in Luganda"));

        translate = search("Translate", "school");
        Host.click(translate, "Translate");
        Host.shows(translate, "essomero");

        translate = search("Translate", "ekitabo");
        // Moving both spinners to their second entry makes the lookup go from ekitabo back to
        // book.
        Host.views(translate.getWindow().getDecorView(), Spinner.class).get(0).setSelection(1);
        Host.views(translate.getWindow().getDecorView(), Spinner.class).get(1).setSelection(1);
        Host.click(translate, "Translate");
        Host.shows(translate, "book");
    }

    @Test
    public void careersMatchesAndDetails() throws Exception {
        SystemActivity careers = search("Careers", "engineering");
        Host.click(careers, "Search");
        Host.shows(careers, "Civil Engineering");
        Host.click(careers, "Civil Engineering");
        Host.shows(careers, "Civil engineers design and build roads, bridges and buildings");
        assertTrue(Host.texts(careers).contains("INSTITUTIONS OFFERING STUDIES"));

        // No match is clicked here, yet the list of institutions is shown for medic.
        careers = search("Careers", "medic");
        Host.click(careers, "Search");
        Host.shows(careers, "Makerere University, Mbarara University");
    }

    @Test
    public void factsShowEachUnseenFactThenStartOver() throws Exception {
        SystemActivity facts = Host.open(phone, "Amazing Facts");
        java.util.Set<String> seen = new java.util.HashSet<>();
        for (int i = 1; i <= 3; i++) {
            // A fact is taken as a shown text ending in "." that was not seen before. Each pass
            // adds one accessed_fact row, giving 1, 2 and 3 rows.
            Host.waitFor(() -> Host.texts(facts).stream().anyMatch(text -> text.endsWith(".") && !seen.contains(text)));
            seen.add(Host.texts(facts).stream().filter(text -> text.endsWith(".") && !seen.contains(text)).findFirst().get());
            assertEquals(i, Host.rows("accessed_fact"));
            Host.click(facts, "Next");
        }
        // After the third Next, the table is back to a single row and no dialog is showing, so the
        // log started over. The fact then shown is one already seen.
        Host.waitFor(() -> Host.rows("accessed_fact") == 1 && !org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        assertTrue(Host.texts(facts).stream().anyMatch(seen::contains));
    }

    @Test
    public void aboutListsTheAboutContent() throws Exception {
        SystemActivity about = Host.open(phone, "About");
        Host.shows(about, "Mobile Class brings learning to your phone");
        assertTrue(Host.texts(about).contains("Content is downloaded once and works offline"));
    }

    @Test
    public void studentsRegisterListSyncAndDelete() throws Exception {
        SystemActivity students = Host.open(phone, "Students");
        Host.shows(students, "Register Student");
        Host.click(students, "Register Student");
        // Register Student shows a form with exactly two fields, filled with the name and the
        // school.
        Host.waitFor(() -> Host.views(students.getWindow().getDecorView(), android.widget.EditText.class).size() == 2);
        Host.fill(students, "Kato Joseph", "Kampala Primary");
        Host.click(students, "Register");
        AlertDialog registered = Host.dialog("Student Registered");
        // P5 appears in the message though no class was typed.
        assertEquals("Successfully registered student: Kato Joseph, Kampala Primary (P5)", Host.message(registered));
        registered.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.shows(students, "Kato Joseph (P5)");
        Host.click(students, "TAP TO SYNC");
        Host.dialog("Students Saved").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Syncing is done once the TAP TO SYNC label is gone while the student is still listed.
        Host.waitFor(() -> !Host.texts(students).contains("TAP TO SYNC") && Host.texts(students).contains("Kato Joseph (P5)"));

        SystemActivity delete = Host.open(phone, "Students");
        Host.shows(delete, "Delete Students");
        Host.click(delete, "Delete Students");
        Host.shows(delete, "Select Student(s)");
        // The first checkbox selects the only registered student for deletion.
        Host.views(delete.getWindow().getDecorView(), android.widget.CheckBox.class).get(0).performClick();
        Host.click(delete, "Delete");
        Host.dialog("Confirm Delete").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.shows(delete, "1 Student Deleted");
        assertTrue(Host.texts(delete).contains("Kato Joseph (P5)"));
    }

    @Test
    public void studyQuestionsScoreAndPerformance() throws Exception {
        SystemActivity study = Host.open(phone, "Study");
        Host.shows(study, "P7 Science");
        Host.click(study, "P7 Science");
        Host.shows(study, "No Student");
        Host.click(study, "No Student");
        Host.shows(study, "Which organ pumps blood around the body?");
        // The second option is chosen for each question: it is correct for the first and wrong for
        // the second, so the score is 1 of 2, 50%.
        Host.views(study.getWindow().getDecorView(), android.widget.RadioButton.class).get(1).setChecked(true);
        Host.click(study, "Answer");
        Host.shows(study, "CORRECT: The heart pumps blood through the arteries and veins.");
        Host.click(study, "Next");
        Host.shows(study, "Which gas do plants take in to make food?");
        Host.views(study.getWindow().getDecorView(), android.widget.RadioButton.class).get(1).setChecked(true);
        Host.click(study, "Answer");
        Host.shows(study, "INCORRECT: Plants take in carbon dioxide and give out oxygen.");
        Host.click(study, "Next");
        Host.shows(study, "Test Set Completed");
        assertTrue(Host.texts(study).contains("50%"));

        SystemActivity again = Host.open(phone, "Study");
        Host.shows(again, "P7 Science");
        Host.click(again, "P7 Science");
        Host.shows(again, "No Student");
        Host.click(again, "No Student");
        // After both questions have been answered, the same class and No Student choice gets the
        // No Questions dialog.
        assertEquals("The are no study questions at the moment. Please try again later", Host.message(Host.dialog("No Questions")));

        SystemActivity performance = Host.open(phone, "Study");
        Host.shows(performance, "Performance");
        Host.click(performance, "Performance");
        Host.shows(performance, "All Students");
        Host.click(performance, "All Students");
        Host.shows(performance, "Study Results");
        // Performance for all students lists the SCIENCE result with the same 50%.
        assertTrue(Host.texts(performance).contains("SCIENCE"));
        assertTrue(Host.texts(performance).contains("50%"));
    }

    @Test
    public void accountPagesComeFromTheServer() throws Exception {
        SystemActivity account = Host.open(phone, "My Account");
        Host.shows(account, phone);
        assertTrue(Host.texts(account).contains("Test Learner"));

        SystemActivity contact = Host.open(phone, "Contact Us");
        Host.shows(contact, "Email: support@mobileclass.example");

        LocalDatabase database = new LocalDatabase(Host.app());
        // The expiry date is the one markPaid wrote to the account file.
        String expiry = new org.json.JSONObject(java.nio.file.Files.readString(com.pritatra.mc.backend.Backend.ACCOUNTS))
                .getJSONObject(phone).getString("subscription_expiry_date");
        SystemActivity expiryPage = Host.open(phone, "Check Expiry");
        Host.shows(expiryPage, "Your subscription is valid up to " + expiry);
        // After Check Expiry is shown, the local customer profile holds the same expiry as the
        // server.
        assertEquals(expiry, database.getCustomerProfile().getString("subscription_expiry_date"));

        SystemActivity unsubscribe = Host.open(phone, "Unsubscribe");
        Host.shows(unsubscribe, "You have been unsubscribed from Mobile Class");
    }
}
