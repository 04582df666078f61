/*
 * Produces an HTML5 video page for a finished job. writeHtml opens a video tag, then calls
 * appendAndMoveVideoFile once per output file in getWrittenOutputFiles. Each call moves that file
 * under a web-safe name into a "files" folder beside the output and adds a source tag. The path of
 * the file whose key matches the H.264 MP4 extension is kept for an optional Flash object. The tag
 * is then closed with a fallback line and an upload note. The markup is kept in the html field for
 * getWrittenHtml and saved as a video.html next to the output.
 */
package org.op.video.html5;

import java.io.File;
import java.io.IOException;

import org.op.opencv.CvTools;
import org.op.tools.files.FileTools;
import org.op.tools.misc.StringTools;
import org.op.video.job.Job;
import org.op.video.job.OutputSettings;
import org.op.video.job.codec.CodecH264Mp4;
import org.op.video.processor.ffmpeg.VideoPlayerFrameSaver;
import org.opencv.core.Mat;

public class Html5CodeWriter {
    private static final String SUBFOLDER = "files";

    private static final String FLASH = "   <object  " +
            "type=\"application/x-shockwave-flash\" " +
            "data=\"http://releases.flowplayer.org/swf/flowplayer-3.2.1.swf\" " +
            "width=\"WIDTH\" " +
            "height=\"HEIGHT\">" + StringTools.BR +
            "      <param name=\"movie\" value=\"http://releases.flowplayer.org/swf/flowplayer-3.2.1.swf\">" + StringTools.BR +
            "      <param name=\"allowFullScreen\" value=\"true\">" + StringTools.BR +
            "      <param name=\"wmode\" value=\"transparent\">" + StringTools.BR +
            "      <param name=\"flashvars\" value=\"config={'clip': {'url':'PATH','autoPlay':AUTOPLAY, 'autoBuffering':true }}\">" + StringTools.BR +
            "      <p>If you can read this, your browser does not support video :(</p>" + StringTools.BR +
            "   </object>";

    private String html = "";

    /**
     * Moves the file by copying and then deleting the original, and returns the page-relative path
     * "files/<safe name>". If anything throws, the error is logged, null is returned and no source
     * tag is appended, because the append comes after the copy.
     */
    private String appendAndMoveVideoFile(StringBuilder sb, String ext, String writtenFile, Job job) {
        try {
            File videoFile = new File(writtenFile);
            FileTools ft = job.getContext().getTools().fileTools;
            String videoFileName = ft.getFileName(writtenFile);
            String safeVideoFileName = new StringTools(job.getContext()).getWebSafeFileName(videoFileName);
            File filesdir = getOutputPathFiles(job);
            File safeVideoFile = new File(filesdir, safeVideoFileName);

            // Clears any earlier file with the same web-safe name so the copy writes into an empty
            // target.
            if (safeVideoFile.exists()) {
                safeVideoFile.delete();
            }
            ft.copyFile(videoFile, safeVideoFile);
            videoFile.delete();

            // Joined with "/" regardless of the platform separator, because it is used as a URL
            // path in the page.
            String htmlpath = SUBFOLDER + "/" + safeVideoFileName;
            sb.append("   <source src=\"" + htmlpath + "\" type=\"video/" + getType(writtenFile) + "\"/>");
            appendBreak(sb);

            return htmlpath;
        } catch (Exception ex) {
            job.getContext().log(ex);
        }
        return null;
    }

    private void appendBreak(StringBuilder sb) {
        sb.append(StringTools.BR);
    }

    private void appendEnd(StringBuilder sb) {
        sb.append("   If you can read this, your browser does not support the video tag :(");
        appendBreak(sb);
        sb.append("</video>");
        appendBreak(sb);
        appendBreak(sb);

        sb.append("<!--" +
                "You still need to upload this HTML file and the referenced videos (located in the '" + SUBFOLDER + "/' subfolder) to your server. " +
                "If file paths or names change during upload, make sure to update the above 'source' tags accordingly. " +
                "This comment can be safely deleted." +
                "-->");
    }

    private void appendFlash(StringBuilder sb, Html5Options h5o, String mp4file, Job job) {
        // Nothing is added when the fallback is switched off or when no output key matched the MP4
        // extension.
        if (!h5o.flashFallback || null == mp4file) {
            return;
        }
        String flash = FLASH;
        // The placeholder words in the FLASH template are replaced by plain text substitution.
        // AUTOPLAY becomes "true" or "false" from the boolean.
        flash = flash.replace("WIDTH", "" + getHtmlWidth(h5o, job.getOutputSettings()));
        flash = flash.replace("HEIGHT", "" + getHtmlHeight(h5o, job.getOutputSettings()));
        flash = flash.replace("PATH", mp4file);
        flash = flash.replace("AUTOPLAY", "" + h5o.autoplay);
        sb.append(flash);
    }

    private void appendVideoTag(StringBuilder sb, Html5Options h5o, Job job) {
        int w = getHtmlWidth(h5o, job.getOutputSettings());
        int h = getHtmlHeight(h5o, job.getOutputSettings());

        sb.append("<video width=\"" + w + "\" height=\"" + h + "\" ");

        if (h5o.controls)
            sb.append("controls=\"controls\" ");
        if (h5o.autoplay)
            sb.append("autoplay=\"autoplay\" ");
        if (h5o.loop)
            sb.append("loop=\"loop\" ");
        if (h5o.muted)
            sb.append("muted=\"muted\" ");
        // When preload is off, "none" is still written explicitly instead of omitting the
        // attribute.
        if (h5o.preload)
            sb.append("preload=\"auto\" ");
        else
            sb.append("preload=\"none\" ");
        // The poster attribute is written only if getPosterFile yields a path; if it returns null,
        // the tag is emitted without a poster.
        if (h5o.poster != null) {
            String path = getPosterFile(h5o, job);
            if (path != null) {
                sb.append("poster=\"" + path + "\" ");
            }
        }

        sb.append(">");
        appendBreak(sb);
    }

    private File getHtmlFile(OutputSettings os) {
        File fldr = new File(os.getWrittenOutputFile()).getParentFile();
        File html = new File(fldr, "video.html");
        // The candidate path goes through makeSureDoesNotExist, and the path it returns is the
        // file that gets written.
        html = new File(os.getJob().getContext().getTools().fileTools.makeSureDoesNotExist(html.getAbsolutePath()));
        return html;
    }

    private int getHtmlHeight(Html5Options h5o, OutputSettings os) {
        // Only a positive override wins. A value of 0 or below falls back to the written output
        // size, truncated to int, so 719.6 gives 719.
        if (h5o.heightOverride > 0) {
            return h5o.heightOverride;
        }
        return (int) os.getWrittenOutputSize().height;
    }

    private int getHtmlWidth(Html5Options h5o, OutputSettings os) {
        if (h5o.widthOverride > 0) {
            return h5o.widthOverride;
        }
        return (int) os.getWrittenOutputSize().width;
    }

    private File getOutputPathFiles(Job job) {
        File outr = getOutputPathRoot(job);
        File file = new File(outr, SUBFOLDER);
        // The subfolder is created on first use, so both video moves and poster copies can write
        // into it.
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    private File getOutputPathRoot(Job job) {
        return new File(job.getOutputSettings().getWrittenOutputFile()).getParentFile();
    }

    /**
     * Resolves the poster in three ways. An existing file is copied under a web-safe name. A
     * "Frame #N" value has frame N of the job grabbed, resized and saved as poster.jpg. Anything
     * else gives null. Any exception, such as a non-numeric N, is logged and also gives null.
     */
    private String getPosterFile(Html5Options h5o, Job job) {
        try {
            String poster = String.valueOf(h5o.poster);
            File posterFile = new File(poster);
            File outpath = getOutputPathFiles(job);
            FileTools ft = job.getContext().getTools().fileTools;

            // copy file to dest folder
            if (posterFile.exists()) {
                String name = ft.getFileName(poster);
                name = new StringTools(job.getContext()).getWebSafeFileName(name);
                File posterCopy = new File(outpath, name);
                ft.copyFile(posterFile, posterCopy);
                return SUBFOLDER + "/" + name;
            }
            // poster is internal "from-player" and needs to be fetched
            else if (poster.startsWith(Html5Options.FRAME_FROM_PLAYER_PREFIX)) {
                // After removing the prefix and trimming, "Frame # 12" yields " 12" and then 12.
                int index = Integer.parseInt(poster.replace(Html5Options.FRAME_FROM_PLAYER_PREFIX, "").trim());
                VideoPlayerFrameSaver vpfs = new VideoPlayerFrameSaver();
                Mat posterMat = vpfs.getFrame(job, index, true);

                int w = getHtmlWidth(h5o, job.getOutputSettings());
                int h = getHtmlHeight(h5o, job.getOutputSettings());
                CvTools cvt = CvTools.getInstance(job.getContext());
                // The frame is resized to the size cvt.fitIn computes from the frame's dimensions
                // and the page's width and height.
                Mat posterMatResize = cvt.resize(posterMat, cvt.fitIn(posterMat.width(), posterMat.height(), w, h));

                String name = "poster.jpg";
                cvt.saveImg(posterMatResize, new File(outpath, name));
                // Both native Mats are released once the JPEG is saved.
                cvt.release(posterMat);
                cvt.release(posterMatResize);
                return SUBFOLDER + "/" + name;
            }
            // poster not found
            else {
                return null;
            }
        } catch (Exception ex) {
            job.getContext().log(ex);
        }
        return null;
    }

    private String getType(String filename) {
        // Matching is by lowercase suffix, so "clip.WEBM" gives webm, ".ogv" and ".ogg" both give
        // ogg, and any other suffix falls back to mp4.
        filename = filename.toLowerCase();
        if (filename.endsWith("mp4"))
            return "mp4";
        else {
            if (filename.endsWith("ogv") || filename.endsWith("ogg"))
                return "ogg";
            else {
                if (filename.endsWith("webm"))
                    return "webm";
                else
                    return "mp4";
            }
        }
    }

    public String getWrittenHtml() {
        return html;
    }

    public void writeHtml(Job job, Html5Options h5o) {
        OutputSettings os = job.getOutputSettings();
        StringBuilder sb = new StringBuilder();

        appendVideoTag(sb, h5o, job);

        String mp4File = null;
        // Source tags appear in the map's iteration order, which is the order the browser tries
        // them in. Every file is moved as it is processed.
        for (String ext : os.getWrittenOutputFiles().keySet()) {
            String file = appendAndMoveVideoFile(sb, ext, os.getWrittenOutputFiles().get(ext), job);
            // A comparison that ignores case against the MP4 codec's extension picks the path
            // reused by the Flash fallback. If that file's move failed, the path is null and the
            // fallback is skipped.
            if (ext.equalsIgnoreCase(new CodecH264Mp4().getFileExtension())) {
                mp4File = file;
            }
        }

        appendFlash(sb, h5o, mp4File, job);
        appendEnd(sb);

        // The field is set before saving, so getWrittenHtml returns the markup even when writing
        // the file fails and only a log entry results.
        html = sb.toString();

        try {
            job.getContext().getTools().fileTools.saveStringToFile(getHtmlFile(os), html);
        } catch (IOException e) {
            job.getContext().log(e);
        }
    }
}
