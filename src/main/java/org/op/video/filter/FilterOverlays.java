/*
 * Filter step that paints the overlays active at each frame's index onto that frame, using one
 * painter kept per filter instance so its cached overlay canvases are reused across frames.
 */
package org.op.video.filter;

import java.util.List;

import org.op.tools.app.JavaApplication;
import org.op.video.job.jobparts.JobPart;
import org.op.video.job.jobparts.JobPartOverlays;
import org.op.video.job.jobparts.OverlayBase;
import org.op.video.processor.Image2Process;

public class FilterOverlays extends FilterBase {
	private static final String COMPTIME_OVERLAY = JavaApplication
			.getLabel("textandimage");

	// artist working on the provided image
	final FilterOverlayPainter overlayPainter = new FilterOverlayPainter(
			getContext());
	final boolean isPreview;

	public FilterOverlays(JobPart jpParent, boolean isPreview) {
		super(jpParent);
		this.isPreview = isPreview;
	}

	@Override
	public String getComputingTimeProcess() {
		// Label naming this step in computing-time reporting.
		return COMPTIME_OVERLAY;
	}

	@Override
	public void process(Image2Process img) {
		// Frames with overlays disabled are left untouched; a null overlay list is ignored by the
		// painter, so frames with nothing active return unchanged.
		JobPartOverlays jpt = img.getJobParts().getOverlays();

		// get active overlays: enabled and start - end frames
		if (!jpt.isEnabled())
			return;

		final int index = img.getFrameIndex();
		List<OverlayBase> overlays = jpt.getOverlaysAtFrame(index);

		overlayPainter.drawOverlay(img, overlays, isPreview);
	}
}
