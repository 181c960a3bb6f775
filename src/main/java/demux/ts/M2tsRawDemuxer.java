/*
 * Reads 192-byte packets, each with a 4-byte prefix, through the TS raw demuxer. For file input,
 * it also fills in missing stream languages from Blu-ray playlist files. getStreamDescriptorMap
 * takes the parent's descriptors and looks for a PLAYLIST directory next to the stream file's own
 * directory. For every playlist branch that names this file, it copies the branch's language onto
 * descriptors with the same key that still have none. main wires the demuxer to a MuxManager and a
 * TsRawMuxer as a demo.
 */
package demux.ts;

import common.FileStream;
import common.Job;
import common.JobStreamI;
import common.StreamDescriptor;
import common.bluray.PlayList;
import common.bluray.PlayListAnalyzer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import muxer.MuxManager;
import muxer.ts.TsRawMuxer;

public class M2tsRawDemuxer extends TsRawDemuxer
{
    public int getOffset()
    {
        return 4;
    }

    /**
     * @return 192
     */
    protected int getPacketSize()
    {
        return 192;
    }

    protected TsRawPacketPart getPacketPart(JobStreamI stream) throws IOException
    {
        return new M2tsRawPacketPart(stream.slice(192));
    }

    public Map<Integer,StreamDescriptor> getStreamDescriptorMap(JobStreamI stream, MuxManager muxManager) throws IOException
    {
        Map<Integer,StreamDescriptor> streamDescriptorMap = super.getStreamDescriptorMap(stream, muxManager);
        // Only file input has a path to search from; any other stream gets the parent's map
        // unchanged.
        if (stream instanceof FileStream)
        {
            FileStream fileStream = (FileStream)stream;
            File file = fileStream.getFiles()[0];
            // For a file at X/STREAM/00008.m2ts this resolves to X/STREAM/../PLAYLIST, the sibling
            // of the file's directory.
            File playListDir = new File(file.getParent(), "../PLAYLIST");
            if (playListDir.isDirectory())
            {
                PlayListAnalyzer playListAnalyzer = new PlayListAnalyzer();
                File[] playListFileArray = playListDir.listFiles();
                // Branch file names are compared case-sensitively with this upper-cased name.
                String fileName = file.getName().toUpperCase();
                // Every directory entry is parsed as a playlist, so a stream file named by several
                // playlists is matched in each one, in the unspecified order listFiles returns.
                for (int i = 0; i < playListFileArray.length; ++i)
                {
                    PlayList playList = new PlayList();
                    playList.parse(playListFileArray[i]);
                    List<PlayList.Branch> branchList = playList.getBranchList();
                    for (int j = 0; j < branchList.size(); ++j)
                        if (fileName.equals(branchList.get(j).getFileName()))
                        {
                            Map<Integer,StreamDescriptor> playListMap = branchList.get(j).getStreamDescriptorMap();
                            Iterator<Integer> keyIterator = streamDescriptorMap.keySet().iterator();
                            while (keyIterator.hasNext())
                            {
                                Integer key = keyIterator.next();
                                StreamDescriptor descriptor = streamDescriptorMap.get(key);
                                // Languages already set are never overwritten, so for each key the
                                // first matching branch that supplies a language wins.
                                if (descriptor.getLanguage() == null)
                                {
                                    // Descriptors are paired by the same key in both maps; keys
                                    // missing from the branch map are left as they are.
                                    StreamDescriptor listSD = playListMap.get(key);
                                    if (listSD != null)
                                        descriptor.setLanguage(listSD.getLanguage());
                                }
                            }
                        }
                }
                return streamDescriptorMap;
            }
        }
        return streamDescriptorMap;
    }

    /**
     * Demo driver: input args[0] and output args[1], fixed paths by default. It keeps only keys
     * 0x1011 and 0x1100 and writes them out through TsRawMuxer.
     */
    public static void main(String[] args)
    {
        String titleName = args.length > 0 ? args[0] : "J:/BDMV/STREAM/00008.m2ts";
        try
        {
            M2tsRawDemuxer demuxer = new M2tsRawDemuxer();
            MuxManager muxManager = new MuxManager(demuxer);
            FileStream job = new FileStream(new Job(null), new File[] {new File(titleName)});

            Map map = muxManager.getStreamDescriptorMap(job);

            List streamList = new ArrayList(3);
            streamList.add(map.get(0x1011)); //VIDEO
            streamList.add(map.get(0x1100)); //AUDIO
            demuxer.setStreams(streamList);

            System.out.println(map);

            TsRawMuxer muxer = new TsRawMuxer(new FileOutputStream(args.length > 1 ? args[1] : "F:/T2.ts").getChannel());
            muxManager.add(muxer);
            muxManager.mux(job);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

    }
}
