package org.op.opencv.effects;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;
import org.op.tools.misc.ListTools;

/**
 * A library that contains the available filters.
 */
public class EffectsLibrary extends ContextOwner {

	/**
	 * Keyed by getName(). An effect added later under an existing name replaces the earlier one.
	 */
	private final HashMap<String, Effect> effects = new HashMap<String, Effect>();

	public EffectsLibrary(IContext ctx) {
		super(ctx);

		// Each effect is created once here, and getEffect hands out these shared instances.
		add(new EffectDesert(getContext()));
		add(new EffectFairy(getContext()));
		add(new EffectFog(getContext()));
		add(new EffectGlow(getContext()));

		add(new EffectPiano(getContext()));
		add(new EffectHeat(getContext()));
		add(new EffectSummer(getContext()));
		add(new EffectSandblasted(getContext()));
		add(new EffectRiver(getContext()));
		add(new EffectDust(getContext()));
		add(new EffectSteel(getContext()));
		add(new EffectVelvet(getContext()));
		add(new EffectJungle(getContext()));

		add(new EffectMono1(getContext()));
		add(new EffectAutumn(getContext()));
		add(new EffectBone(getContext()));
		add(new EffectJet(getContext()));
		add(new EffectParula(getContext()));
		add(new EffectLava(getContext()));
		add(new Effect50s(getContext()));
		add(new EffectBlossom(getContext()));
		add(new EffectWinter(getContext()));
		add(new EffectRainbow(getContext()));

	}

	private void add(Effect ef) {
		// HashMap.put overwrites, so a duplicate name leaves only the last effect registered.
		effects.put(ef.getName(), ef);
	}

	/**
	 * Get an effect by name from the library.
	 * @param name the name of the filter
	 * @return an effect by the name, when not found the 'None' effect will be returned
	 */
	public Effect getEffect(String name) {
		// Never returns null. An unknown or null name, or any exception, yields a new EffectNone
		// each time.
		try {
			Effect effect = effects.get(name);
			if (effect == null) {
				effect = new EffectNone(getContext());
			}
			return effect;
		} catch (Exception ex) {
			return new EffectNone(getContext());
		}
	}

	/**
	 * Get all effect names in a sorted List.
	 * @return all effect names
	 */
	public List<String> getEffectNames() {
		List<String> names = new ArrayList<String>();
		// A fresh list, so sorting or editing it does not touch the library. EffectNone is not
		// registered, so it is not listed.
		names.addAll(effects.keySet());
		ListTools.sort(names);
		return names;
	}

}
