/*
 * Carries the stream metadata outcomes for one item back to Audio303938. Results go to
 * showTrackInfo, and the text of codes -3 and -1 goes to lastBadHtml, replacing any earlier text.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

final
class Audio303938_MetadataListener
implements StreamMetadataTask.Listener
{
    
    
    /**
     * The screen that receives every outcome of this listener.
     */
    final  Audio303938 activity;

    
    final  AudioItem item;

    
    Audio303938_MetadataListener(Audio303938   activity, AudioItem   item)
    {
        super();
        this.activity = activity;
        this.item = item;
    }

    
    @Override
    public final  void onStreamInfo(StreamInfo   streamInfo)
    {
        // Shows the stream info for the item that was captured when this listener was created.
        this.activity.showTrackInfo(this.item, streamInfo);
    }

    
    @Override
    public final  void onError(String   errorMessage, int   errorCode)
    {
        switch (errorCode)
        {
            // Codes -3 and -1 fall through to the same branch. Any other code is ignored.
            case -3:
                
            case -1:
                // A later -3 or -1 overwrites this, so only the latest failure text is kept.
                this.activity.lastBadHtml = errorMessage;
                break;

            default:
                
        }
    }

}
