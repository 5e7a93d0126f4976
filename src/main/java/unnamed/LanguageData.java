package unnamed;

/**
 * Language of the page a widget is built for.
 */
public class LanguageData {
}
