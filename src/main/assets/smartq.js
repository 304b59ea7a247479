function checkExistFunction(name) { return typeof window[name] === "function"; }
