/*
 * Plain holder with no logic: each field is set and read only through its own getter and setter
 * pair.
 */
package com.norvomex.camera.bean;

/**
 * One camera folder of the Media tab: its root folder, label texts and the video and photo
 * folders.
 */
public class MediaInfoBean {
	/**
	 * Every field starts null; nothing here checks or derives values, so callers set each one they
	 * later read.
	 */
	private String rootPath;
	private String mediaName;
	private String vedioUID;
	private String vedioSize;
	private String photoSize;
	private String vedio_path;
	private String photo_path;

	public String getRootPath() {
		return rootPath;
	}

	public void setRootPath(String rootPath) {
		this.rootPath = rootPath;
	}

	public String getMediaName() {
		return mediaName;
	}

	public void setMediaName(String mediaName) {
		this.mediaName = mediaName;
	}

	public String getVedioUID() {
		return vedioUID;
	}

	public void setVedioUID(String vedioUID) {
		this.vedioUID = vedioUID;
	}

	public String getVedioSize() {
		return vedioSize;
	}

	public void setVedioSize(String vedioSize) {
		this.vedioSize = vedioSize;
	}

	public String getPhotoSize() {
		return photoSize;
	}

	public void setPhotoSize(String photoSize) {
		this.photoSize = photoSize;
	}

	public String getVedio_path() {
		return vedio_path;
	}

	public void setVedio_path(String vedio_path) {
		this.vedio_path = vedio_path;
	}

	public String getPhoto_path() {
		return photo_path;
	}

	public void setPhoto_path(String photo_path) {
		this.photo_path = photo_path;
	}
}
