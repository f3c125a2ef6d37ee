/*
 * Drives a two-file playlist through TestHost one pass at a time, calling the player's control
 * methods between passes and checking the notifications and video timecodes that result. Every
 * test starts from the same setup: a.flv then b.flv, each played from 0 to the end, unthrottled,
 * with nothing played yet.
 */
package com.lanteza.wms.stream.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanteza.wms.amf.AMFObj;

import java.io.OutputStream;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Seek, pause, switch, reset and shutdown on a playing playlist of a.flv (5050 ms, key frames every
 * second) and b.flv (3050 ms, key frames every 700 ms), played unthrottled: each pass after the first
 * fill (to 1000) sends 1000 ms more.
 */
class PlaylistPlayerControlTest
{
	@TempDir
	Path folder;

	TestHost host = null;

	@BeforeEach
	void playTwoFiles() throws Exception
	{
		TestHost.writeFlv(this.folder.resolve("a.flv"), 5000, 1000);
		TestHost.writeFlv(this.folder.resolve("b.flv"), 3000, 700);
		this.host = new TestHost(this.folder);
		this.host.add("a.flv", 0, -1);
		this.host.add("b.flv", 0, -1);
		this.host.start(false);
	}

	@Test
	void seeksToTheNearestKeyFrameAndPlaysOn()
	{
		this.host.passes(2);
		// 3200 lies between the key frames at 3000 and 4000. It is 200 from 3000 and 800 from
		// 4000, so playback goes on from 3000.
		this.host.player.seek(3200);
		this.host.passes(2);

		assertEquals(Arrays.asList("playSeek a.flv 3200 3000"), this.host.notifications("playSeek"));
		assertEquals(TestHost.every100(3000, 4000), this.host.timecodes(9, 0));
	}

	@Test
	void seeksIntoTheSecondNode()
	{
		this.host.passes(1);
		// 1150 ms into b: its nearest key frame is at 1400, sent at a's 5050 + 1400
		this.host.player.seek(6200);
		this.host.passes(2);

		// b's key frames near 1150 are at 700 and 1400; 1150 is 450 from the first and 250 from
		// the second, so the second one is used.
		assertEquals(Arrays.asList("playSeek b.flv 1150 6450"), this.host.notifications("playSeek"));
		assertEquals(TestHost.every100(6450, 7450), this.host.timecodes(9, 0));
	}

	@Test
	void seeksAgainAfterTheEnd()
	{
		// A seek still works after the stop. 1000 is itself a key frame of a, so the reported
		// position equals the request.
		this.host.playToStop(50);
		this.host.player.seek(1000);
		this.host.passes(2);

		assertEquals(Arrays.asList("playSeek a.flv 1000 1000"), this.host.notifications("playSeek"));
		assertEquals(TestHost.every100(1000, 2000), this.host.timecodes(9, 0));
	}

	@Test
	void pausesAndUnpausesWhereItStopped()
	{
		this.host.passes(2);
		// While paused a pass returns 0 bytes. Unpausing at 2000 makes the next pass carry on with
		// the frame after 2000.
		this.host.player.pause(1, 2000);
		assertEquals(0, this.host.pass());
		this.host.player.pause(0, 2000);
		this.host.passes(1);

		assertEquals(Arrays.asList("pause a.flv 2000", "unpause a.flv 2000"), this.host.notifications("pause", "unpause"));
		assertEquals(TestHost.every100(2100, 3000), this.host.timecodes(9, 0));
	}

	@Test
	void pauseMinusOneTogglesBothWays()
	{
		this.host.passes(1);
		// -1 flips the state: the first call pauses, the second unpauses, and the stream stays
		// marked as playing.
		this.host.player.pause(-1, 1000);
		this.host.player.pause(-1, 1000);
		this.host.passes(1);

		assertEquals(Arrays.asList("pause a.flv 1000", "unpause a.flv 1000"), this.host.notifications("pause", "unpause"));
		assertTrue(this.host.stream.isPlaying());
	}

	@Test
	void switchesAtTheNewFilesKeyFrame()
	{
		this.host.passes(1);
		this.host.player.switchName("b.flv", null, "flv", "", 0, 0, 0);
		this.host.passes(1);

		// a up to b's key frame at or after a's last video frame (1000), then b from there
		assertEquals(Arrays.asList("playSwitch b.flv 1400"), this.host.notifications("playSwitch"));
		// The single pass holds a's frames 1100 to 1300 and then b's frames from 1400 on.
		assertEquals(TestHost.every100(1100, 2400), this.host.timecodes(9, 0));
		assertEquals(Arrays.asList(1400L, 2100L), this.host.timecodes(9, 1));
	}

	@Test
	void switchesAtOnceBeforeAnyData()
	{
		this.host.player.switchName("b.flv", null, "flv", "", 0, 0, 0);
		this.host.passes(1);

		// Nothing has been sent yet, so there is no playSwitch; b simply starts at 0, as a first
		// node would.
		assertEquals(Arrays.asList("playStart b.flv 0"), this.host.notifications("playStart", "playSwitch"));
		assertEquals(Arrays.asList(0L, 700L), this.host.timecodes(9, 1));
	}

	@Test
	void resetStartsOverAndShutdownStops()
	{
		this.host.passes(2);
		// reset(true) reports playReset, stops the current node with -1 and starts a again, and
		// the next pass fills from 0 once more.
		this.host.player.reset(true);
		this.host.passes(1);

		assertEquals(Arrays.asList("playStart a.flv 0", "playReset a.flv", "playStop a.flv -1", "playStart a.flv 0"), this.host.notifications("playStart", "playReset", "playStop"));
		assertEquals(TestHost.every100(0, 1000), this.host.timecodes(9, 0));

		this.host.player.shutdown();
		assertEquals(0, this.host.pass());
		assertEquals(0.0, this.host.player.length());
	}

	@Test
	void fullResetReplaysAfterTheEndWhereAPartialOneDoesNot()
	{
		this.host.playToStop(50);
		this.host.player.reset(false);
		this.host.passes(2);
		// A partial reset after the end leaves the stream silent: two passes produce no video.
		assertEquals(Collections.emptyList(), this.host.timecodes(9, 0));

		this.host.player.reset(true);
		this.host.passes(2);
		assertEquals(Arrays.asList("playReset a.flv", "playStart a.flv 0"), this.host.notifications("playReset", "playStart").subList(2, 4));
		// A full reset starts a over, and two passes fill 0 to 2000.
		assertEquals(TestHost.every100(0, 2000), this.host.timecodes(9, 0));
	}

	@Test
	void playStartRestartsTheFill()
	{
		this.host.passes(2);
		// Calling playStart on a running player stops a with -1 and starts it again, so the fill
		// begins at 0 once more.
		this.host.player.playStart();
		this.host.passes(1);

		assertEquals(Arrays.asList("playStart a.flv 0", "playStop a.flv -1", "playStart a.flv 0"), this.host.notifications("playStart", "playStop"));
		assertEquals(TestHost.every100(0, 1000), this.host.timecodes(9, 0));
	}

	@Test
	void interruptPlayStopsThePassInsideTheReader()
	{
		final PlaylistPlayer player = this.host.player;
		// Every byte written calls interruptPlay, and the call takes effect only because it
		// happens inside the pass.
		OutputStream interrupting = new OutputStream()
		{
			@Override
			public void write(int b)
			{
				player.interruptPlay();
			}
		};
		player.play(this.host.stream, interrupting, new AMFObj(), new AMFObj(), new AMFObj(), this.host.stats);
		this.host.passes(1);

		// the interrupted pass did not finish its start: the next one starts again
		assertEquals(2, this.host.notifications("playStart").size());
		assertEquals(TestHost.every100(0, 1000), this.host.timecodes(9, 0));
	}
}
