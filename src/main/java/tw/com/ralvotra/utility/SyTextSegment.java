/*
 * Holds one tappable span: the character range [startIndex, endIndex), its sentence index, and a
 * flag passed to the click delegate.
 */
package tw.com.ralvotra.utility;

public class SyTextSegment
{
    public int startIndex;
    public int endIndex;
    public int sentenceIndex;
    public boolean isNosText;

    public SyTextSegment(int nSentenceIndex, int nStartIndex, int nEndIndex, boolean bIsNosText)
    {
    	this.startIndex = nStartIndex;
    	this.endIndex = nEndIndex;
    	this.sentenceIndex = nSentenceIndex;
    	isNosText = bIsNosText;
    }
}
