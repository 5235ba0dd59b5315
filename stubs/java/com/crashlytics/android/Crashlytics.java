package com.crashlytics.android;

// Stand-in for the Crashlytics crash reporter, which no registry here serves: it reports nothing
// and only lets MainActivity's "new Crashlytics()" compile and run.
public class Crashlytics {
}
