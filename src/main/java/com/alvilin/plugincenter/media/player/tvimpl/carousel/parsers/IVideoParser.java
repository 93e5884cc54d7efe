/*
 * Declares how a carousel Program plus a definition value becomes a playable URL string.
 */
package com.alvilin.plugincenter.media.player.tvimpl.carousel.parsers;

import com.alvilin.plugincenter.media.player.tvimpl.carousel.entity.Program;

public interface IVideoParser {

	public String getVideoPlayUrl(Program program, int definition);
}
