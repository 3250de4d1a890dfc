package com.ixratra.photofast.facebook

import com.ixratra.photofast.base.BaseFileActivity

/**
 * Facebook 相簿備份頁面，實作由父類別提供。
 */
class FacebookBackupAlbumActivity
    : BaseFileActivity()
