package unnamed;

/** Source of a document. Only used as a parameter type **/
public interface DocumentSource {
}
