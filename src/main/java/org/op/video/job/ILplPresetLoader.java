package org.op.video.job;

import org.op.video.job.presets.Preset;

/**
 * Finds a downloaded preset by its name.
 */
public interface ILplPresetLoader {

	/**
	 * @return the preset of that name, or null if there is none
	 */
	Preset getLplPreset(String name);
}
