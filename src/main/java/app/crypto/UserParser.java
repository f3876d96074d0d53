package app.crypto;

public interface UserParser {
    /**
     * Despite the parameter name, UserXmlParser passes XML text through it.
     */
    PcUser parse(String json);
}
