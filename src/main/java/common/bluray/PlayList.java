/*
 * Parses a playlist file read whole into memory, building one Branch per PlayItem in file order.
 * For each item it takes the clip name and codec id, and skips the angle entries when present. It
 * then walks the STN table's stream entries group by group. For each PID it stores a
 * StreamDescriptor with the group's classification, the attribute coding type and, for coding
 * types that carry one, a three-letter language.
 */
package common.bluray;

import common.StreamDescriptor;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A Blu-ray playlist (.mpls): its PlayItems, each a clip with the streams of its STN table.
 */
public class PlayList
{
    /**
     * Classification of the STN table's stream groups: primary video, primary audio, PG, IG,
     * secondary audio, secondary video, PiP PG.
     */
    private static final int[] GROUP_CLASSIFICATION = new int[] { 1, 2, 3, 0, 2, 1, 3 };

    /**
     * Filled by parse in PlayItem order. parse only appends, so calling it twice keeps the items
     * of the earlier call.
     */
    private final List<Branch> branchList = new ArrayList<Branch>();

    /**
     * One PlayItem: a clip and its streams.
     */
    public static class Branch
    {
        private final String fileName;
        /**
         * A TreeMap keeps the PIDs in rising order. A PID listed twice in one item keeps its later
         * entry.
         */
        private final Map<Integer,StreamDescriptor> streamDescriptorMap = new TreeMap<Integer,StreamDescriptor>();

        private Branch(String fileName)
        {
            this.fileName = fileName;
        }

        /**
         * @return clip name + "." + codec id, e.g. 00008.M2TS
         */
        public String getFileName()
        {
            return fileName;
        }

        /**
         * @return PID -> descriptor with the language of the STN table
         */
        public Map<Integer,StreamDescriptor> getStreamDescriptorMap()
        {
            return streamDescriptorMap;
        }
    }

    public void parse(File file) throws IOException
    {
        ByteBuffer buffer = ByteBuffer.wrap(Files.readAllBytes(file.toPath()));
        // The int at byte 8 is where the playlist block starts. Its item count is 6 bytes in, and
        // its first PlayItem is 10 bytes in.
        int offset = buffer.getInt(8);
        int itemCount = buffer.getShort(offset + 6) & 0xFFFF;
        offset += 10;
        for (int item = 0; item < itemCount; ++item)
        {
            Branch branch = new Branch(getString(buffer, offset + 2, 5) + "." + getString(buffer, offset + 7, 4));
            branchList.add(branch);
            // The STN table starts 34 bytes after the PlayItem's first byte, unless the angle
            // entries below push it on.
            int stn = offset + 34;
            // With this flag set, a count byte and a flag byte follow, then 10 bytes for each
            // angle after the first. Example: 3 angles move the table 2 + 10 * 2 = 22 bytes on.
            if ((buffer.getShort(offset + 11) & 0x0010) != 0)
                stn += 2 + 10 * ((buffer.get(stn) & 0xFF) - 1);
            // The seven group counts are the bytes from stn + 4, in the order of
            // GROUP_CLASSIFICATION. The stream entries start 16 bytes into the table.
            int stream = stn + 16;
            for (int group = 0; group < GROUP_CLASSIFICATION.length; ++group)
                for (int i = buffer.get(stn + 4 + group) & 0xFF; i > 0; --i)
                {
                    int type = buffer.get(stream + 1);
                    // Where the PID sits depends on the entry type: 2 bytes in for type 1, 3 for
                    // type 3, and 4 otherwise.
                    int pid = buffer.getShort(stream + (type == 1 ? 2 : type == 3 ? 3 : 4)) & 0xFFFF;
                    // The stream entry is a length byte and that many bytes. Its attributes block
                    // follows, also prefixed by its length.
                    int attributes = stream + 1 + (buffer.get(stream) & 0xFF);
                    int codingType = buffer.get(attributes + 1) & 0xFF;
                    int language = -1;
                    // The coding types in the first test have the language 3 bytes into the
                    // attributes block, the other two 2 bytes in. Any other type gets a null
                    // language.
                    if (codingType == 0x03 || codingType == 0x04 || codingType >= 0x80 && codingType <= 0x86
                        || codingType == 0xA1 || codingType == 0xA2 || codingType == 0x92)
                        language = attributes + 3;
                    else if (codingType == 0x90 || codingType == 0x91)
                        language = attributes + 2;
                    branch.streamDescriptorMap.put(pid, new StreamDescriptor(pid, GROUP_CLASSIFICATION[group], codingType,
                        new byte[0], language < 0 ? null : getString(buffer, language, 3)));
                    // Steps past the attributes block by its own length byte, so the next entry is
                    // found whatever the attributes hold.
                    stream = attributes + 1 + (buffer.get(attributes) & 0xFF);
                }
            // The first two bytes of a PlayItem give the length of the rest, so this lands on the
            // next item.
            offset += 2 + (buffer.getShort(offset) & 0xFFFF);
        }
    }

    private static String getString(ByteBuffer buffer, int offset, int len)
    {
        byte[] bytes = new byte[len];
        buffer.get(offset, bytes);
        // ISO-8859-1 maps each byte to one char, so the result is always exactly len characters.
        return new String(bytes, StandardCharsets.ISO_8859_1);
    }

    public List<Branch> getBranchList()
    {
        return branchList;
    }
}
