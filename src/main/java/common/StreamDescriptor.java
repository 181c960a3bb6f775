/*
 * Describes one elementary stream found by a demuxer's stream map. Only the language can change
 * after construction, and toString prints the id and type in hex.
 */
package common;

/**
 * One elementary stream of an input: its id (the PID for TS input, the PES stream id otherwise),
 * kind and language.
 */
public class StreamDescriptor
{
    private final int streamId;
    private final int classification;
    private final int tsType;
    private final byte[] tsEsDescriptor;
    /**
     * Not final: setLanguage may replace the language read from the input. Null means none is
     * known.
     */
    private String language;

    /**
     * @param classification 1 video, 2 audio, 3 subtitle, anything else other
     * @param tsType the PMT stream_type
     * @param tsEsDescriptor the PMT ES descriptor bytes, an empty array when none
     */
    public StreamDescriptor(int streamId, int classification, int tsType, byte[] tsEsDescriptor, String language)
    {
        this.streamId = streamId;
        this.classification = classification;
        this.tsType = tsType;
        this.tsEsDescriptor = tsEsDescriptor;
        this.language = language;
    }

    public int getStreamId()
    {
        return streamId;
    }

    public int getClassification()
    {
        return classification;
    }

    public int getTsType()
    {
        return tsType;
    }

    public byte[] getTsEsDescriptor()
    {
        return tsEsDescriptor;
    }

    public String getLanguage()
    {
        return language;
    }

    public void setLanguage(String language)
    {
        this.language = language;
    }

    public String toString()
    {
        // Example: id 0x1011, type 0x1B, class 1 and no language print as "stream 0x1011 type 0x1B
        // class 1 language null".
        return String.format("stream 0x%X type 0x%02X class %d language %s", streamId, tsType, classification, language);
    }
}
