package common.bluray;

/**
 * Analyses the playlists of a disc. Nothing of it is used yet but its construction.
 */
public class PlayListAnalyzer
{
}
