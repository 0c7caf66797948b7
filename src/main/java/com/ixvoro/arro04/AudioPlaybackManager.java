/*
 * Keeps ad networks in static slots and forwards Activity create, resume and pause events to each
 * non-null slot in a fixed order. As an AdFallbackListener it walks a fallback chain.
 * resetFallbackIndex rewinds a shared index to 0. Each loadNextFallbackNetwork call advances that
 * index, may pick a network, attaches it to this listener and shows its ad in a child view of the
 * given container. All of this state is static, so every instance shares one chain position and
 * one set of networks.
 */
package com.ixvoro.arro04;

import android.app.Activity;
import android.view.View;

public final class AudioPlaybackManager implements AdFallbackListener {

	// ================================================================
	//  CONSTANTS
	// ================================================================
	private static final boolean LEADBOLT_ENABLED = false;
	private static final boolean ADS_DISABLED = false;

	/**
	 * Thirty static slot indices; every one starts at -1 except slotIndex7, which starts at 0.
	 */
	private static int slotIndex1 = -1;
	private static int slotIndex2 = -1;
	private static int slotIndex3 = -1;
	private static int slotIndex4 = -1;
	private static int slotIndex5 = -1;
	private static int slotIndex6 = -1;
	private static int slotIndex7 = 0;
	private static int slotIndex8 = -1;
	private static int slotIndex9 = -1;
	private static int slotIndex10 = -1;
	private static int slotIndex11 = -1;
	private static int slotIndex12 = -1;
	private static int slotIndex13 = -1;
	private static int slotIndex14 = -1;
	private static int slotIndex15 = -1;
	private static int slotIndex16 = -1;
	private static int slotIndex17 = -1;
	private static int slotIndex18 = -1;
	private static int slotIndex19 = -1;
	private static int slotIndex20 = -1;
	private static int slotIndex21 = -1;
	private static int slotIndex22 = -1;
	private static int slotIndex23 = -1;
	private static int slotIndex24 = -1;
	private static int slotIndex25 = -1;
	private static int slotIndex26 = -1;
	private static int slotIndex27 = -1;
	private static int slotIndex28 = -1;
	private static int slotIndex29 = -1;
	private static int slotIndex30 = -1;

	// ================================================================
	//  STATIC FIELDS
	// ================================================================
	private static int currentFallbackIndex;
	private static boolean fallbackStarted = false;
	/**
	 * With LEADBOLT_ENABLED false this is Math.max(0, 9) = 9, and with it true Math.max(1, 9) = 9.
	 * The chain's last index is therefore 9 either way, and a search after a reset covers at most
	 * indices 1 to 9.
	 */
	private static final int maxFallbackIndex = Math.max(LEADBOLT_ENABLED ? 1 : 0, 9);

	// Ad network instances (null when not loaded)
	private static BannerAdNetwork fallbackNetwork1 = null;
	private static VideoAdNetwork fallbackNetwork2 = null;
	private static NativeAdNetwork fallbackNetwork3 = null;
	private static OfferWallNetwork fallbackNetwork4 = null;
	private static DisabledAdNetwork fallbackNetwork5 = null;
	private static MobAdNetwork fallbackNetwork6 = null;
	private static AppWallNetwork fallbackNetwork8 = null;
	private static DummyAdNetwork fallbackNetwork9 = null;
	private static InMobiNetwork fallbackNetwork12 = null;
	private static StubAdNetwork fallbackNetwork11 = null;
	private static EmptyAdNetwork fallbackNetwork13 = null;
	private static NoopAdNetwork fallbackNetwork14 = null;
	private static VungleNetwork fallbackNetwork10 = null;
	private static ChartboostNetwork fallbackNetwork15 = null;
	/**
	 * This is the only slot assigned after its null initializer: loadNextFallbackNetwork creates
	 * it on the first pick and reuses it afterwards.
	 */
	private static LeadBoltNetwork leadBoltNetwork = null;

	// ================================================================
	//  LIFECYCLE DISPATCH — fan out activity lifecycle to all networks
	// ================================================================

	static void dispatchCreate(Activity activity) {
		// Calls onCreate on each non-null network, in order: slots 1 to 6, then LeadBolt, then
		// slots 8 to 15. The order follows the slot numbers, not the order in which the fields are
		// declared. Null slots are skipped, so with nothing loaded the call does nothing.
		if (fallbackNetwork1 != null) {
			fallbackNetwork1.onCreate(activity);
		}
		if (fallbackNetwork2 != null) {
			fallbackNetwork2.onCreate(activity);
		}
		if (fallbackNetwork3 != null) {
			fallbackNetwork3.onCreate(activity);
		}
		if (fallbackNetwork4 != null) {
			fallbackNetwork4.onCreate(activity);
		}
		if (fallbackNetwork5 != null) {
			fallbackNetwork5.onCreate(activity);
		}
		if (fallbackNetwork6 != null) {
			fallbackNetwork6.onCreate(activity);
		}
		if (leadBoltNetwork != null) {
			leadBoltNetwork.onCreate(activity);
		}
		if (fallbackNetwork8 != null) {
			fallbackNetwork8.onCreate(activity);
		}
		if (fallbackNetwork9 != null) {
			fallbackNetwork9.onCreate(activity);
		}
		if (fallbackNetwork10 != null) {
			fallbackNetwork10.onCreate(activity);
		}
		if (fallbackNetwork11 != null) {
			fallbackNetwork11.onCreate(activity);
		}
		if (fallbackNetwork12 != null) {
			fallbackNetwork12.onCreate(activity);
		}
		if (fallbackNetwork13 != null) {
			fallbackNetwork13.onCreate(activity);
		}
		if (fallbackNetwork14 != null) {
			fallbackNetwork14.onCreate(activity);
		}
		if (fallbackNetwork15 != null) {
			fallbackNetwork15.onCreate(activity);
		}
	}

	static void checkNetworksReady() {
		if (fallbackNetwork1 != null) {
			BannerAdNetwork network = fallbackNetwork1;
		}
		if (fallbackNetwork2 != null) {
			VideoAdNetwork network = fallbackNetwork2;
		}
		if (fallbackNetwork3 != null) {
			NativeAdNetwork network = fallbackNetwork3;
		}
		if (fallbackNetwork4 != null) {
			OfferWallNetwork network = fallbackNetwork4;
		}
		if (fallbackNetwork5 != null) {
			DisabledAdNetwork network = fallbackNetwork5;
		}
		if (fallbackNetwork6 != null) {
			MobAdNetwork network = fallbackNetwork6;
		}
		if (leadBoltNetwork != null) {
			LeadBoltNetwork network = leadBoltNetwork;
		}
		if (fallbackNetwork8 != null) {
			AppWallNetwork network = fallbackNetwork8;
		}
		if (fallbackNetwork9 != null) {
			DummyAdNetwork network = fallbackNetwork9;
		}
		if (fallbackNetwork10 != null) {
			VungleNetwork network = fallbackNetwork10;
		}
		if (fallbackNetwork11 != null) {
			StubAdNetwork network = fallbackNetwork11;
		}
		if (fallbackNetwork12 != null) {
			InMobiNetwork network = fallbackNetwork12;
		}
		if (fallbackNetwork13 != null) {
			EmptyAdNetwork network = fallbackNetwork13;
		}
		if (fallbackNetwork14 != null) {
			NoopAdNetwork network = fallbackNetwork14;
		}
		if (fallbackNetwork15 != null) {
			ChartboostNetwork network = fallbackNetwork15;
		}
	}

	/**
	 * Same slot order and null-skipping as dispatchCreate, forwarding onResume. A network put into
	 * a new slot must be added to all three dispatch methods to receive every lifecycle event.
	 */
	static void dispatchResume(Activity activity) {
		if (fallbackNetwork1 != null) {
			fallbackNetwork1.onResume(activity);
		}
		if (fallbackNetwork2 != null) {
			fallbackNetwork2.onResume(activity);
		}
		if (fallbackNetwork3 != null) {
			fallbackNetwork3.onResume(activity);
		}
		if (fallbackNetwork4 != null) {
			fallbackNetwork4.onResume(activity);
		}
		if (fallbackNetwork5 != null) {
			fallbackNetwork5.onResume(activity);
		}
		if (fallbackNetwork6 != null) {
			fallbackNetwork6.onResume(activity);
		}
		if (leadBoltNetwork != null) {
			leadBoltNetwork.onResume(activity);
		}
		if (fallbackNetwork8 != null) {
			fallbackNetwork8.onResume(activity);
		}
		if (fallbackNetwork9 != null) {
			fallbackNetwork9.onResume(activity);
		}
		if (fallbackNetwork10 != null) {
			fallbackNetwork10.onResume(activity);
		}
		if (fallbackNetwork11 != null) {
			fallbackNetwork11.onResume(activity);
		}
		if (fallbackNetwork12 != null) {
			fallbackNetwork12.onResume(activity);
		}
		if (fallbackNetwork13 != null) {
			fallbackNetwork13.onResume(activity);
		}
		if (fallbackNetwork14 != null) {
			fallbackNetwork14.onResume(activity);
		}
		if (fallbackNetwork15 != null) {
			fallbackNetwork15.onResume(activity);
		}
	}

	static void checkNetworksLoaded() {
		if (fallbackNetwork1 != null) {
			BannerAdNetwork network = fallbackNetwork1;
		}
		if (fallbackNetwork2 != null) {
			VideoAdNetwork network = fallbackNetwork2;
		}
		if (fallbackNetwork3 != null) {
			NativeAdNetwork network = fallbackNetwork3;
		}
		if (fallbackNetwork4 != null) {
			OfferWallNetwork network = fallbackNetwork4;
		}
		if (fallbackNetwork5 != null) {
			DisabledAdNetwork network = fallbackNetwork5;
		}
		if (fallbackNetwork6 != null) {
			MobAdNetwork network = fallbackNetwork6;
		}
		if (leadBoltNetwork != null) {
			LeadBoltNetwork network = leadBoltNetwork;
		}
		if (fallbackNetwork8 != null) {
			AppWallNetwork network = fallbackNetwork8;
		}
		if (fallbackNetwork9 != null) {
			DummyAdNetwork network = fallbackNetwork9;
		}
		if (fallbackNetwork10 != null) {
			VungleNetwork network = fallbackNetwork10;
		}
		if (fallbackNetwork11 != null) {
			StubAdNetwork network = fallbackNetwork11;
		}
		if (fallbackNetwork12 != null) {
			InMobiNetwork network = fallbackNetwork12;
		}
		if (fallbackNetwork13 != null) {
			EmptyAdNetwork network = fallbackNetwork13;
		}
		if (fallbackNetwork14 != null) {
			NoopAdNetwork network = fallbackNetwork14;
		}
		if (fallbackNetwork15 != null) {
			ChartboostNetwork network = fallbackNetwork15;
		}
	}

	/**
	 * Forwards onPause over the same fifteen slots in the same order as the create and resume
	 * dispatchers.
	 */
	static void dispatchPause(Activity activity) {
		if (fallbackNetwork1 != null) {
			fallbackNetwork1.onPause(activity);
		}
		if (fallbackNetwork2 != null) {
			fallbackNetwork2.onPause(activity);
		}
		if (fallbackNetwork3 != null) {
			fallbackNetwork3.onPause(activity);
		}
		if (fallbackNetwork4 != null) {
			fallbackNetwork4.onPause(activity);
		}
		if (fallbackNetwork5 != null) {
			fallbackNetwork5.onPause(activity);
		}
		if (fallbackNetwork6 != null) {
			fallbackNetwork6.onPause(activity);
		}
		if (leadBoltNetwork != null) {
			leadBoltNetwork.onPause(activity);
		}
		if (fallbackNetwork8 != null) {
			fallbackNetwork8.onPause(activity);
		}
		if (fallbackNetwork9 != null) {
			fallbackNetwork9.onPause(activity);
		}
		if (fallbackNetwork10 != null) {
			fallbackNetwork10.onPause(activity);
		}
		if (fallbackNetwork11 != null) {
			fallbackNetwork11.onPause(activity);
		}
		if (fallbackNetwork12 != null) {
			fallbackNetwork12.onPause(activity);
		}
		if (fallbackNetwork13 != null) {
			fallbackNetwork13.onPause(activity);
		}
		if (fallbackNetwork14 != null) {
			fallbackNetwork14.onPause(activity);
		}
		if (fallbackNetwork15 != null) {
			fallbackNetwork15.onPause(activity);
		}
	}

	static void clearCallbacks() {
	}

	// ================================================================
	//  FALLBACK CHAIN
	// ================================================================

	@Override
	public final void resetFallbackIndex() {
		// The index is static, so a reset through any instance rewinds the chain for all of them.
		// The next loadNextFallbackNetwork call then starts searching at index 1.
		currentFallbackIndex = 0;
	}

	/**
	 * Advances the shared index by one and searches from there up to maxFallbackIndex; each call
	 * uses up an index even when nothing is picked. Example: after a reset the first call searches
	 * 1 to 9 and the second 2 to 9. From the tenth call on, start exceeds 9 and the loop body
	 * never runs.
	 */
	@Override
	public final void loadNextFallbackNetwork(Activity activity, View adContainer) {
		// A null container returns before the index moves, so such calls do not use up a chain
		// position.
		if (adContainer == null) {
			return;
		}

		int start = currentFallbackIndex + 1;
		currentFallbackIndex = start;

		// Walk through the fallback chain; pick the first enabled network
		AdNetwork nextNetwork = null;
		for (int i = start; i <= maxFallbackIndex; i++) {
			// LeadBolt is the only network that can be picked
			if (LEADBOLT_ENABLED && i == -1) {
				// On a pick the shared index is set to the picked position, so the next call
				// starts just after it. For example, a pick at -1 makes the next search begin at
				// 0.
				currentFallbackIndex = i;
				// Created once and kept in the static slot, so later picks and the dispatch
				// methods share this instance.
				if (leadBoltNetwork == null) {
					leadBoltNetwork = new LeadBoltNetwork();
				}
				nextNetwork = leadBoltNetwork;
				break;
			}
		}

		// The listener and the fallback flag are set before showAd, so both are in place when the
		// ad is shown.
		if (nextNetwork != null) {
			nextNetwork.fallbackListener = this;
			nextNetwork.isFallback = true;
		}

		if (nextNetwork != null) {
			// The child view is found using the network's priority value. If no view matches, no
			// ad is shown, but the index has already advanced.
			View dialogView = ViewUtils.findChildView(adContainer, nextNetwork.getPriority());
			if (dialogView != null) {
				nextNetwork.showAd(activity, dialogView);
			}
		}
	}
}
