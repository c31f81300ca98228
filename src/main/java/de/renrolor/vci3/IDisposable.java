package de.renrolor.vci3;

/** Object holding resources that have to be released explicitly */
public interface IDisposable {
	/** Clear instances and anything created in relation to the interface */
	public void Dispose() throws Throwable;
}
