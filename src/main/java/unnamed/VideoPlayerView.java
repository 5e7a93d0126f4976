/*
 * Wraps a VideoView with a MediaController as a BaseWidget: bindData keeps the component and loads
 * its link, getView hands the VideoView to the layout, and pause and destroy pause or stop its
 * playback.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import com.evdelia.webaxn.ui.BaseWidget;

/** Video player for the component's link; paused by WebAxnActivity when it goes to the background. */
public class VideoPlayerView extends BaseWidget {
    private final VideoView videoView;
    private Component item;

    public VideoPlayerView(Context context) {
        super(context);
        videoView = new VideoView(context);
        videoView.setMediaController(new MediaController(context));
    }

    public void pause() {
        videoView.pause();
    }

    @Override
    public Component getTagData() {
        return item;
    }

    @Override
    public void bindData(Component p) {
        item = p;
        // A null or empty link leaves any earlier video URI in place, though the bound component
        // is still replaced.
        if (!TextUtils.isEmpty(p.link)) {
            videoView.setVideoURI(Uri.parse(p.link));
        }
    }

    @Override
    public void destroy() {
        videoView.stopPlayback();
    }

    @Override
    public View getView() {
        return videoView;
    }
}
