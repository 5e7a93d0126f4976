package unnamed;

/**
 * State an evaluation runs in; the functions written so far need none of it.
 */
public class EvaluationContext {
}
