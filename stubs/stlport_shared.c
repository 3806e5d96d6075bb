/* Stand-in for the C++ runtime that the native SunVoteSDK is linked against. ZenveTro loads it
 * first; the stand-in SDK needs nothing from it, so it holds nothing. */
