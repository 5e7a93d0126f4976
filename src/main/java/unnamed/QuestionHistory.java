package unnamed;

/**
 * Answers given earlier to the questions of a page.
 */
public class QuestionHistory {
}
