package com.cyvato.school.tcpa.image;

/**
 * The slide show that GridViewer opens on the album it wrote; Back and the grid button lead to
 * GridViewer again.
 */
public class AlbumViewer extends LazyAlbumViewer {

	@Override
	protected Class<?> gridClass() {
		return GridViewer.class;
	}
}
