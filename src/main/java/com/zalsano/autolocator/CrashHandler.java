package com.zalsano.autolocator;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

/**
 * Default uncaught-exception handler: appends the stack trace to crash.log in the app's files dir,
 * then hands the exception on to the handler that was in place before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler
{
	private static final CrashHandler instance = new CrashHandler();
	private Context ctx;
	private Thread.UncaughtExceptionHandler previous;

	public static CrashHandler getInstance()
	{
		return instance;
	}

	public void init(Context context)
	{
		ctx = context;
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// A second init keeps the first previous handler, so this one never hands on to itself.
		if (current != this)
		{
			previous = current;
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex)
	{
		try (PrintWriter out = new PrintWriter(new FileWriter(new File(ctx.getFilesDir(), "crash.log"), true)))
		{
			out.println(new Date() + " " + thread.getName());
			ex.printStackTrace(out);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		if (previous != null)
		{
			previous.uncaughtException(thread, ex);
		}
	}
}
