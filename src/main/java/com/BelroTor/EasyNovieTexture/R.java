package com.BelroTor.EasyNovieTexture;

public final class R {}
